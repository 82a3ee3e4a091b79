/*
 * Process-wide singleton caching board lists by string key; with a capacity of 1, putting a second
 * key evicts the first, so at most one list is held.
 */
package melrorix.chanburauza.utilities.cache;

import java.util.List;

import melrorix.chanburauza.model.Board;

/**
 * A cache which caches only a single element
 */
public class SingleListCache extends BaseCache<String, List<Board>> {

    private static SingleListCache instance = new SingleListCache();

    private SingleListCache() {

    }

    public static SingleListCache getInstance() {
        return instance;
    }

    @Override
    public int getMaxSize() {
        return 1;
    }
}
