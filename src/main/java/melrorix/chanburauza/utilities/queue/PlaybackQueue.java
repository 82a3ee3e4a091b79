/*
 * Process-wide singleton sharing one list of posts between callers; setTracks stores the given
 * reference itself, and getTracks returns that same reference, which starts as an empty list.
 */
package melrorix.chanburauza.utilities.queue;

import java.util.ArrayList;
import java.util.List;

import melrorix.chanburauza.model.Post;

/**
 * Holds a shared list of posts.
 */
public class PlaybackQueue {

    private static PlaybackQueue instance = new PlaybackQueue();

    private List<Post> tracks = new ArrayList<>();

    private PlaybackQueue() {

    }

    public static PlaybackQueue getInstance() {
        return instance;
    }

    public void setTracks(List<Post> tracks) {
        this.tracks = tracks;
    }

    public List<Post> getTracks() {
        return tracks;
    }
}
