package com.lantavel.hype.drivers.net;

import com.lantavel.hype.drivers.AvailabilityListener;

/**
 * Adds pause and resume callbacks to the availability callbacks of AvailabilityListener.
 */
public interface WifiP2pSocketListener extends AvailabilityListener {
    void onSocketPaused();

    void onSocketResumed();
}
