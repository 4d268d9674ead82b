/*
 * Receives the platform's answer to one discoverServices request. Found services arrive
 * separately, through the DNS-SD response listeners. Acceptance goes to DiscoveryCheckTask, which
 * may move the driver to Running. Rejection goes to DiscoveryFailureTask together with its reason
 * code.
 */
package com.lantavel.hype.drivers.wifidirect.control;

import android.net.wifi.p2p.WifiP2pManager;

import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;
import com.lantavel.hype.drivers.GattServiceHelper;

/**
 * Result of one discoverServices call. Both outcomes are moved onto the single-thread executor
 * for threadId before touching driver state.
 */
final class DiscoveryActionListener implements WifiP2pManager.ActionListener {

    /**
     * Both follow-up tasks reach the driver through this field.
     */
    final WifiDirectDiscovery driver;

    private String tag;

    DiscoveryActionListener(WifiDirectDiscovery driver, String tag) {
        this.driver = driver;
        this.tag = tag;
    }

    public final void onSuccess() {
        LogLevel level = LogLevel.LevelInfo;
        LogLayer layer = LogLayer.LayerDrivers;
        GattServiceHelper.getSingleThreadExecutor(this.driver.threadId).execute(new DiscoveryCheckTask(this));
    }

    public final void onFailure(int errorCode) {
        LogLevel level = LogLevel.LevelInfo;
        LogLayer layer = LogLayer.LayerDrivers;
        (new StringBuilder("Failure. Reason: ")).append(errorCode);
        // The error code is carried into the task because BUSY, NO_SERVICE_REQUESTS and other
        // codes lead to different outcomes there.
        GattServiceHelper.getSingleThreadExecutor(this.driver.threadId).execute(new DiscoveryFailureTask(this, errorCode));
    }
}
