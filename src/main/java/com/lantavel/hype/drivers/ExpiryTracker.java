/*
 * Records when each string key was last seen and reports a key as expired once more than the
 * configured timeout has passed. track stores the current time, overwriting any earlier entry, and
 * isExpired compares that time with now and drops the entry once it is too old. A static helper
 * separately reports whether a transport type number is supported on the running Android version.
 */
package com.lantavel.hype.drivers;

import android.os.Build;

import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;
import com.lantavel.hype.TransportType;

import java.util.HashMap;

public class ExpiryTracker {
    public static boolean isTransportSupported(int type) {
        boolean supported = false;

        // Transport type case
        switch (type) {
            // Type 0 and any unlisted type are reported as unsupported.
            case 0:
                supported = false;
                break;
            case TransportType.BluetoothLowEnergy:
                supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
                break;
            case TransportType.BluetoothClassic:
                supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
                break;
            case TransportType.WifiDirect:
                supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
                break;
            case TransportType.NetworkServiceDiscovery:
                supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
                break;
            case 16:
                supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
                break;
            default:
                supported = false;
                break;
        }

        // Returns the supported
        return supported;
    }

    // Vars
    private HashMap entries;
    /**
     * Unboxed in the comparison in isExpired, so it must not be null.
     */
    private final Long timeoutMillis;

    // Ctor
    public ExpiryTracker(Long timeoutMillis) {
        // Vars
        this.timeoutMillis = timeoutMillis;
    }

    // Getters
    private HashMap getEntries() {
        // The map is created on first access.
        if (this.entries == null) {
            this.entries = new HashMap();
        }
        return this.entries;
    }

    public void track(String key) {
        LogLevel lvl = LogLevel.LevelInfo;
        LogLayer lay = LogLayer.LayerDrivers;
        Object[] args = new Object[]{key};

        // Put the entry
        getEntries().put(key, System.currentTimeMillis());

    }

    /**
     * An id never tracked counts as expired. With a 5000 ms timeout and a track at 1000, a check
     * at 7000 gives an interval of 6000, so the entry is removed and true is returned. A check at
     * 6000 gives exactly 5000, which is not greater, so it returns false. After removal, later
     * checks also return true until the id is tracked again.
     */
    public boolean isExpired(String id) {
        // Get timestamp
        Long timestamp = (Long) getEntries().get(id);
        // If no timestamp is found, its assume that the ID has expired
        if (timestamp == null) {
            return true;
        }

        // We'll check if the timestamp is older than timeout tolerance.
        long interval = System.currentTimeMillis() - timestamp;

        // Checks if has expired
        if (interval > timeoutMillis) {
            LogLevel lvl = LogLevel.LevelInfo;
            LogLayer lay = LogLayer.LayerDrivers;
            Object[] args = new Object[]{id};

            // Remove entry
            getEntries().remove(id);

            return true;
        }
        return false;
    }
}
