/*
 * Process-wide singleton caching post lists by string key with a capacity of one entry, so each
 * put under a new key evicts the earlier list.
 */
package melrorix.chanburauza.utilities.cache;

import java.util.List;

import melrorix.chanburauza.model.Post;

/**
 * A cache which caches only a single element
 */
public class SingleTrackListCache extends BaseCache<String, List<Post>> {

    private static SingleTrackListCache instance = new SingleTrackListCache();

    private SingleTrackListCache() {

    }

    public static SingleTrackListCache getInstance() {
        return instance;
    }

    @Override
    public int getMaxSize() {
        return 1;
    }
}
