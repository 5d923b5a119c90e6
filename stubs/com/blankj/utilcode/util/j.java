/*
 * Stand-in for the string cache of an outside Android utility library, which no registry serves in
 * this form. It keeps the strings in this process's memory, each with an optional expiry.
 */
package com.blankj.utilcode.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class j {

    private static final Map<String, String> VALUES = new ConcurrentHashMap<>();
    /** Expiry times in milliseconds since the epoch, for the values stored with one. */
    private static final Map<String, Long> EXPIRY = new ConcurrentHashMap<>();

    private j() {
    }

    /** The value stored under key, or null when there is none or it has expired. */
    public static String b(String key) {
        Long expiry = EXPIRY.get(key);
        if (expiry != null && System.currentTimeMillis() >= expiry) {
            VALUES.remove(key);
            EXPIRY.remove(key);
        }
        return VALUES.get(key);
    }

    /** Stores value under key with no expiry. */
    public static void c(String key, String value) {
        EXPIRY.remove(key);
        VALUES.put(key, value);
    }

    /** Stores value under key for the given number of seconds. */
    public static void d(String key, String value, int seconds) {
        EXPIRY.put(key, System.currentTimeMillis() + seconds * 1000L);
        VALUES.put(key, value);
    }
}
