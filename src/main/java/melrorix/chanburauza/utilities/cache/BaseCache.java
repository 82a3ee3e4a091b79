package melrorix.chanburauza.utilities.cache;

import android.support.v4.util.LruCache;

/**
 * Wrapper for a size-limited cache with generic types.
 *
 * @param <K> The type of the keys
 * @param <V> The type of the values
 */
public abstract class BaseCache<K, V> {

    /**
     * Public; ExpiringCache reads it directly to avoid its own get override.
     */
    public LruCache<K, V> cache;

    /**
     * Constructs a new cache with the size returned by {@link #getMaxSize()}.
     */
    public BaseCache() {
        // getMaxSize runs here, before subclass constructors and field initializers, so overrides
        // must not rely on instance state.
        cache = new LruCache<>(getMaxSize());
    }

    /**
     * Fetches an item from the cache.
     *
     * @param key The key of the item
     * @return The found item or {@code null}
     */
    public V get(K key) {
        return cache.get(key);
    }

    /**
     * Inserts a new item to the cache.
     *
     * @param key   The key of the item
     * @param value The value of the item
     */
    public void put(K key, V value) {
        cache.put(key, value);
    }

    /**
     * Removes any element from the cache and returns it.
     *
     * @param key The key of the item
     */
    public V remove(K key) {
        return cache.remove(key);
    }

    /**
     * Evicts all elements from the cache.
     */
    public void evictAll() {
        cache.evictAll();
    }

    /**
     * Returns the maximum size of the cache.
     *
     * @return the maximum cache size
     */
    public int getMaxSize() {
        // Default of 8; every subclass shown overrides it.
        return 8;
    }
}
