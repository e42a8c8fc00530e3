/*
 * Thin wrappers over the platform's distributed sessionless cache named "rim". Each call fetches
 * the cache from the factory again instead of holding it in a field.
 */
package kd.imc.rim.common.utils;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * The module's entries in the platform's shared cache.
 */
public class CacheHelper {
    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("rim");
    }

    public static String get(String key) {
        return cache().get(key);
    }

    /**
     * The entry expires after timeoutSeconds seconds.
     */
    public static void put(String key, String value, int timeoutSeconds) {
        cache().put(key, value, timeoutSeconds);
    }

    public static void remove(String key) {
        cache().remove(key);
    }
}
