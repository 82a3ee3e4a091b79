/*
 * Process-wide singleton LRU cache from string keys to Parcelable objects; the BaseCache
 * constructor calls this overridden getMaxSize, so capacity is 100 entries.
 */
package melrorix.chanburauza.utilities.cache;

import android.os.Parcelable;

/**
 * A cache which caches Parcelable objects
 */
public class ParcelableCache extends BaseCache<String, Parcelable> {

    private static ParcelableCache instance = new ParcelableCache();

    private ParcelableCache() {

    }

    public static ParcelableCache getInstance() {
        return instance;
    }

    @Override
    public int getMaxSize() {
        return 100;
    }
}
