package com.lantavel.hype.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;

/**
 * Stores byte arrays as Base64 strings in the default shared preferences. Every call fails softly,
 * returning false or null, until setContext has been called.
 */
public final class SharedPreferencesStorage implements Persistence {
    private Context context;
    private SharedPreferences preferences;

    public SharedPreferencesStorage() {
        // Vars
        this.context = null;
        this.preferences = null;
    }

    /**
     * Changing the context later does not replace preferences already loaded from an earlier
     * context.
     */
    public final void setContext(Context context) {
        this.context = context;
    }

    public final boolean putBytes(String key, byte[] bytes) {
        if (!hasContext()) {
            return false;
        }

        // Vars
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        // Base64.DEFAULT may insert line breaks, and getBytes decodes with the same flag to
        // reverse them. commit writes synchronously and returns false if the write fails.
        String encoded = Base64.encodeToString(bytes, Base64.DEFAULT);

        // Put the string
        return editor.putString(key, encoded).commit();
    }

    /**
     * Returns true both when the key was already absent and when removal commits.
     */
    public final boolean remove(String key) {
        if (!hasContext()) {
            return false;
        }

        // Vars
        SharedPreferences preferences = getPreferences();

        // If there's no key, then the object must have been removed.
        // Whatever is going to be put into this key in the future is going
        // to be different from what is currently in the cache.
        if (!preferences.contains(key)) {
            // We declare victory
            return true;
        }

        // Remove
        return preferences.edit().remove(key).commit();
    }

    /**
     * Returns null if there is no context, the key is missing, or the stored value is not a
     * string. Malformed Base64 makes decode throw IllegalArgumentException.
     */
    public final byte[] getBytes(String key) {
        if (!hasContext()) {
            return null;
        }

        // Vars
        SharedPreferences preferences = getPreferences();
        String encoded = null;

        // Get encoded content
        try {
            encoded = preferences.getString(key, null);
        } catch (ClassCastException e) {
            // The stored value is not a string
            return null;
        }

        if (encoded == null) {
            LogLevel lvl = LogLevel.LevelInfo;
            LogLayer lay = LogLayer.LayerPersistence;

            return null;
        }
        // Decode
        return Base64.decode(encoded, Base64.DEFAULT);
    }

    private boolean hasContext() {
        if (this.context == null) {
            LogLevel lvl = LogLevel.LevelError;
            LogLayer lay = LogLayer.LayerPersistence;

            return false;
        }

        return true;
    }

    /**
     * Loaded once from the first context seen, then reused for every later call.
     */
    private SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return preferences;
    }
}
