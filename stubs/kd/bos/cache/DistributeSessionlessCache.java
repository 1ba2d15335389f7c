// Stand-in for the platform's distributed cache: an in-memory map whose entries expire.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public Object get(String key) {
        Object[] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (System.currentTimeMillis() >= (Long) entry[1]) {
            entries.remove(key, entry);
            return null;
        }
        return entry[0];
    }

    public void put(String key, Object value, int timeoutSeconds) {
        entries.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    public void remove(String... keys) {
        for (String key : keys) {
            entries.remove(key);
        }
    }
}
