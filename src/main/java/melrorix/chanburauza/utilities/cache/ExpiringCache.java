package melrorix.chanburauza.utilities.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * A cache which tracks when the element was inserted and is able to indicate if the cached element
 * is older than some amount of seconds
 */
public class ExpiringCache<K,V> extends BaseCache<K, V> {

    private Map<K, Long> timestamps;

    public ExpiringCache() {
        super();
        timestamps = new HashMap<>();
    }

    @Override
    public V get(K key) {
        // A plain get drops the insert time; getIfFresh then returns null until the key is put
        // again.
        timestamps.remove(key);
        return super.get(key);
    }

    public V getIfFresh(K key, int freshnessThreshold) {
        if (timestamps.containsKey(key)) {
            Long timestamp = timestamps.get(key);
            // Threshold is in seconds: 30 accepts entries under 30000 ms old.
            if (System.currentTimeMillis() - timestamp < freshnessThreshold * 1000) {
                // Bypasses get, which would drop the timestamp.
                return cache.get(key);
            } else {
                get(key);
            }
        }
        return null;
    }

    @Override
    public void put(K key, V value) {
        super.put(key, value);
        timestamps.put(key, System.currentTimeMillis());
    }

    @Override
    public int getMaxSize() {
        return 100;
    }
}
