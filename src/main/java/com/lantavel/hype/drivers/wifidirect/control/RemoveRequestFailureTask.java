/*
 * Handles a rejected removeServiceRequest on the driver's executor. It treats some rejections as
 * success, retries others after a delay, and gives up after repeated failures.
 */
package com.lantavel.hype.drivers.wifidirect.control;

import android.net.wifi.p2p.WifiP2pManager;

import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;
import com.lantavel.hype.State;
import com.lantavel.hype.drivers.GattServiceHelper;

import java.util.concurrent.TimeUnit;

final class RemoveRequestFailureTask implements Runnable {

    private RemoveRequestListener listener;

    private int reason;

    RemoveRequestFailureTask(RemoveRequestListener listener, int reason) {
        this.listener = listener;
        this.reason = reason;
    }

    @Override
    public final void run() {
        // While Stopping with Wi-Fi disabled, a BUSY answer counts as a completed removal, so the
        // stop finishes without retries.
        if (this.listener.driver.getState() == State.Stopping && this.reason == WifiP2pManager.BUSY && !this.listener.driver.getWifiStatus().isWifiEnabled()) {
            this.listener.driver.onServiceRequestRemoved();
        } else {
            // Retry removing the service request twice, two seconds apart, before giving up.
            if (this.listener.driver.retryCount < 2) {
                // retryCount lives on the driver and onServiceRequestRemoved resets it, so only
                // consecutive failures count. Failures one and two schedule retries with counts 1
                // and 2, and the third gives up.
                this.listener.driver.retryCount += 1;
                // RestartTask calls removeServiceRequest again, which acts on whatever
                // serviceRequest holds after the earlier call cleared or replaced it.
                GattServiceHelper.getScheduledExecutor(this.listener.driver.threadId).schedule(new RestartTask(this.listener.driver), 2L, TimeUnit.SECONDS);
            } else {
                // The reset lets a later start or stop begin with a full set of retries.
                this.listener.driver.retryCount = 0;
                // A failing start ends as onDiscovererFailed.
                if (this.listener.driver.state == State.Starting) {
                    this.listener.driver.stopDiscovery();
                } else {
                    LogLevel level = LogLevel.LevelInfo;
                    Object detail = null;
                    LogLayer layer = LogLayer.LayerDrivers;
                    // In any other state, such as Stopping, the state is left unchanged and only
                    // onRetriesExhausted is reported.
                    this.listener.driver.getListener().onRetriesExhausted();
                }
            }
        }

    }
}
