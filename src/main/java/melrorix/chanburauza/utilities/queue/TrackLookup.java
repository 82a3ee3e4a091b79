/*
 * Process-wide singleton holding one shared post list by reference and turning it into a lookup by
 * post number. toSparseArray builds a new LongSparseArray on each call, so changes made to the
 * list afterwards need another call.
 */
package melrorix.chanburauza.utilities.queue;

import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

import melrorix.chanburauza.model.Post;

/**
 * Holds a shared list of posts and offers it as a sparse array keyed by post number
 */
public class TrackLookup {

    private static TrackLookup instance = new TrackLookup();

    private List<Post> tracks = new ArrayList<>();

    private TrackLookup() {

    }

    public static TrackLookup getInstance() {
        return instance;
    }

    public void setTracks(List<Post> tracks) {
        this.tracks = tracks;
    }

    public LongSparseArray<Post> toSparseArray() {
        LongSparseArray<Post> result;
        // A null list, which setTracks accepts, yields an empty array instead of an exception.
        if (tracks == null) {
            result = new LongSparseArray<>();
        } else {
            result = new LongSparseArray<>();
            for (Post track : tracks) {
                result.append(track.getPostNo(), track);
            }
        }
        return result;
    }
}
