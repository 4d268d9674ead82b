/*
 * Runs one browse round from the fixed-rate schedule. If the adapter already has a network
 * connection, discovery stops with an AdapterBusy error. Otherwise it asks the platform to
 * discover services.
 */
package com.lantavel.hype.drivers.wifidirect.control;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;

final class BrowseTask implements Runnable {

    private WifiDirectDiscovery driver;

    BrowseTask(WifiDirectDiscovery driver) {
        this.driver = driver;
    }

    @Override
    public final void run() {
        // This is checked on every round, so a connection made while Running ends discovery at the
        // next tick.
        if (this.driver.getWifiStatus().isNetworkAvailable()) {
            this.driver.stopWithError(new Error(ErrorCode.AdapterBusy, "Could not browse.",
                    "Adapter is connected to other network.", ""));
        } else {
            Object detail = null;
            String TAG = "";
            LogLevel level = LogLevel.LevelInfo;
            LogLayer layer = LogLayer.LayerDrivers;
            // The listener only learns whether the request was accepted. Found services arrive
            // through the DNS-SD response listeners set in setDnsSdListeners.
            this.driver.getManager().discoverServices(this.driver.getChannel(), new DiscoveryActionListener(this.driver, TAG));
        }

    }
}
