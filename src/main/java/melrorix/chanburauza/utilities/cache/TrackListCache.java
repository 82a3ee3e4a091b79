/*
 * Process-wide singleton ExpiringCache of post lists keyed by string, holding up to 100 lists;
 * getIfFresh lets callers pass over lists older than a given number of seconds.
 */
package melrorix.chanburauza.utilities.cache;

import java.util.List;

import melrorix.chanburauza.model.Post;

/**
 * An expiring cache for lists of posts
 */
public class TrackListCache extends ExpiringCache<String, List<Post>> {

    private static TrackListCache instance = new TrackListCache();

    private TrackListCache() {

    }

    public static TrackListCache getInstance() {
        return instance;
    }

    @Override
    public int getMaxSize() {
        return 100;
    }
}
