/*
 * Lazily creates one shared instance under the class lock; the static enabled flag defaults to
 * false and does not depend on that instance.
 */
package com.lantavel.hype.core;

public final class FeatureFlags {
    private static FeatureFlags instance;
    public static boolean enabled = false;

    private FeatureFlags() {
    }

    public static synchronized FeatureFlags getInstance() {
        if (FeatureFlags.instance == null)
            FeatureFlags.instance = new FeatureFlags();
        return FeatureFlags.instance;
    }
}
