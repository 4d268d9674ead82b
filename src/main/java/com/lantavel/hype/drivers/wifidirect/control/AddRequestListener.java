/*
 * Turns the platform's answer to addServiceRequest into a task for the driver. Success leads to
 * AddRequestSuccessTask, which starts the periodic browse, and failure leads to
 * AddRequestFailureTask, which stops discovery.
 */
package com.lantavel.hype.drivers.wifidirect.control;

import android.net.wifi.p2p.WifiP2pManager;

import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;
import com.lantavel.hype.drivers.GattServiceHelper;

/**
 * Result of addServiceRequest. Both outcomes are handled on the single-thread executor for
 * threadId.
 */
final class AddRequestListener implements WifiP2pManager.ActionListener {

    /**
     * Both tasks reach the driver through this field.
     */
    final WifiDirectDiscovery driver;

    private String tag;

    AddRequestListener(WifiDirectDiscovery driver, String tag) {
        this.driver = driver;
        this.tag = tag;
    }

    public final void onSuccess() {
        LogLevel level = LogLevel.LevelInfo;
        LogLayer layer = LogLayer.LayerDrivers;
        // Handing the work to the executor keeps driver state changes off the platform callback
        // thread.
        GattServiceHelper.getSingleThreadExecutor(this.driver.threadId).execute(new AddRequestSuccessTask(this));
    }

    public final void onFailure(int reason) {
        LogLevel level = LogLevel.LevelInfo;
        LogLayer layer = LogLayer.LayerDrivers;
        (new StringBuilder("onFailure addServiceRequest reason: ")).append(reason);
        // The reason is only used in text here, and the failure task does not receive it.
        GattServiceHelper.getSingleThreadExecutor(this.driver.threadId).execute(new AddRequestFailureTask(this));
    }
}
