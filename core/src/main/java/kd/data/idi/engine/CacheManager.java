/*
 * Holds a process-wide static map from "region_key" to a value and its expiry time in
 * milliseconds. Expiry is checked lazily: get removes an expired entry and returns null. Nothing
 * else evicts entries that are never read again. Entries stored without a timeout never expire,
 * and the concurrent map lets threads share it.
 */
package kd.data.idi.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 缓存：按区域和键存放文本，可设置有效期（秒）
 */
public class CacheManager {

    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>();

    public static String makeCacheKey(String region, String key) {
        return region + "_" + key;
    }

    public static String get(String region, String key) {
        Object[] entry = CACHE.get(makeCacheKey(region, key));
        if (entry == null) {
            return null;
        }
        // 已过期的值视为不存在
        if ((long) entry[1] < System.currentTimeMillis()) {
            CACHE.remove(makeCacheKey(region, key));
            return null;
        }
        return (String) entry[0];
    }

    public static void put(String region, String key, String value) {
        // Long.MAX_VALUE as the expiry makes the entry never expire.
        CACHE.put(makeCacheKey(region, key), new Object[]{value, Long.MAX_VALUE});
    }

    public static void put(String region, String key, String value, int timeoutSeconds) {
        // Multiplying by 1000L does the maths in long, so large timeouts do not overflow int.
        // Example: 3600 seconds gives an expiry of now + 3,600,000 ms. A zero or negative timeout
        // makes the entry expire at once.
        CACHE.put(makeCacheKey(region, key), new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    public static void del(String region, String key) {
        CACHE.remove(makeCacheKey(region, key));
    }
}
