/*
 * Returns the key or the value at a position in a map's entry iteration order, cast to String, or
 * null when the position is negative or past the last entry. Each call walks from the first entry,
 * so reading every entry this way takes quadratic time.
 */
package com.lantavel.hype;

import java.util.Map;

/**
 * Helpers for reading map entries by index.
 */
/* package */ class JNIUtils {

    private JNIUtils() {
        // Should not be instantiated
    }

    public static String getKey(int idx, Map map) {
        int i = 0;
        for (Object o : map.entrySet()) {
            Map.Entry pair = (Map.Entry) o;
            if (i == idx) {
                return (String) pair.getKey();
            }
            i += 1;
        }
        return null;
    }

    public static String getValue(int idx, Map map) {
        int i = 0;
        for (Object o : map.entrySet()) {
            Map.Entry pair = (Map.Entry) o;
            if (i == idx) {
                return (String) pair.getValue();
            }
            i += 1;
        }
        return null;
    }
}
