/*
 * Handles an accepted browse request on the driver's executor. The first accepted browse moves
 * Starting to Running. When Wi-Fi is off or another network is connected, discovery ends: with an
 * error once Running, and as a failure before that.
 */
package com.lantavel.hype.drivers.wifidirect.control;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;
import com.lantavel.hype.State;

final class DiscoveryCheckTask implements Runnable {

    private DiscoveryActionListener listener;

    DiscoveryCheckTask(DiscoveryActionListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        // A null or cancelled browseFuture means a stop or failure already ran after this browse
        // was sent, so the late success is ignored.
        if (this.listener.driver.browseFuture != null && !this.listener.driver.browseFuture.isCancelled()) {
            // Both conditions are read again here because the adapter can change between the
            // browse request and this answer.
            if (this.listener.driver.getWifiStatus().isWifiEnabled() && !this.listener.driver.getWifiStatus().isNetworkAvailable()) {
                LogLevel level = LogLevel.LevelInfo;
                Object detail = null;
                LogLayer layer = LogLayer.LayerDrivers;
                // The first successful browse changes Starting to Running. Later successes do not
                // repeat onDiscovererStarted.
                if (this.listener.driver.state != State.Running) {
                    this.listener.driver.state = State.Running;
                    this.listener.driver.getListener().onDiscovererStarted();
                }

            } else {
                // The adapter is in use by another connection: treated like a busy adapter.
                if (this.listener.driver.state == State.Running) {
                    // A Running discovery ends through onDiscovererStopped with an error.
                    this.listener.driver.stopWithError(new Error(ErrorCode.Unknown, "The discovery stopped because the adapter is busy.", "Unknown", ""));
                    return;
                }
                // In any other state the end is reported as onDiscovererFailed instead.
                this.listener.driver.stopDiscovery();
            }
        }
    }
}
