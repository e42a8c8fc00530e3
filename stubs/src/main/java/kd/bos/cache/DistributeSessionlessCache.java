// Stand-in for the host platform's shared cache (kd.bos); in memory with expiry, not the platform's code.
package kd.bos.cache;

import java.util.AbstractMap.SimpleEntry;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    /** key -> (value, expiry millis) */
    private final Map<String, SimpleEntry<String, Long>> entries = new ConcurrentHashMap<>();

    public void put(String key, String value, int timeoutSeconds) {
        entries.put(key, new SimpleEntry<>(value, System.currentTimeMillis() + timeoutSeconds * 1000L));
    }

    /** The value, or null when absent or expired. */
    public String get(String key) {
        SimpleEntry<String, Long> entry = entries.get(key);
        return entry == null || entry.getValue() < System.currentTimeMillis() ? null : entry.getKey();
    }

    public void remove(String key) {
        entries.remove(key);
    }
}
