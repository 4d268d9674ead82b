/*
 * Turns the platform's answer to removeServiceRequest into a task on the driver's executor.
 * Success continues in onServiceRequestRemoved, and failure goes to the retry handling in
 * RemoveRequestFailureTask.
 */
package com.lantavel.hype.drivers.wifidirect.control;

import android.net.wifi.p2p.WifiP2pManager;

import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;
import com.lantavel.hype.drivers.GattServiceHelper;

final class RemoveRequestListener implements WifiP2pManager.ActionListener {

    final WifiDirectDiscovery driver;

    private String tag;

    RemoveRequestListener(WifiDirectDiscovery driver, String tag) {
        this.driver = driver;
        this.tag = tag;
    }

    public final void onSuccess() {
        LogLevel level = LogLevel.LevelInfo;
        LogLayer layer = LogLayer.LayerDrivers;
        GattServiceHelper.getSingleThreadExecutor(this.driver.threadId).execute(new RemoveRequestSuccessTask(this));
    }

    public final void onFailure(int reason) {
        LogLevel level = LogLevel.LevelInfo;
        LogLayer layer = LogLayer.LayerDrivers;
        (new StringBuilder(" onFailure removeServiceRequest with reason = ")).append(reason);
        // The reason is kept because the failure task treats BUSY differently while Stopping.
        GattServiceHelper.getSingleThreadExecutor(this.driver.threadId).execute(new RemoveRequestFailureTask(this, reason));
    }
}
