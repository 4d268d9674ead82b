/*
 * Builds session records and supplies a per-install device identifier. The constructor stores the
 * key and name, turns the version into a string and stamps the creation time in whole seconds.
 * getUuid reads the identifier from private preferences, creates and saves it on first use, and
 * keeps it in a static field so later calls skip storage.
 */
package com.lantavel.hype.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class SessionInfo {
    // Vars
    private String key;
    private String timestamp;
    private String name;
    private String version;

    private static String deviceUuid;

    // Ctor
    public SessionInfo(String key, String name, int version) {
        // Vars
        this.key = key;
        this.name = name;
        this.version = Integer.toString(version);
        // Milliseconds are divided by 1000 with integer division, so 12345678 ms becomes "12345".
        this.timestamp = Long.toString(System.currentTimeMillis() / 1000);
    }

    public static String getUuid(Context context) {
        if (SessionInfo.deviceUuid == null) {
            SharedPreferences preferences;
            preferences = context.getSharedPreferences("com.lantavel.hype", Context.MODE_PRIVATE);

            // A missing entry means this install has no identifier yet, so a random one is made
            // and committed synchronously before use, and later launches read back the same value.
            String uuid = preferences.getString("uuid", null);
            if (uuid == null) {
                SharedPreferences.Editor editor;
                editor = (context.getSharedPreferences("com.lantavel.hype", Context.MODE_PRIVATE)).edit();

                uuid = UUID.randomUUID().toString();
                editor.putString("uuid", uuid);
                editor.commit();
            }

            // The cached value is returned for the life of the process, even if the preference is
            // later changed.
            SessionInfo.deviceUuid = uuid;
        }
        return SessionInfo.deviceUuid;
    }
}
