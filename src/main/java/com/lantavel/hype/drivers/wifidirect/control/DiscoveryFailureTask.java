/*
 * Decides, on the driver's executor, what a rejected browse request means for the driver, based on
 * the platform reason code.
 */
package com.lantavel.hype.drivers.wifidirect.control;

import android.net.wifi.p2p.WifiP2pManager;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.State;

final class DiscoveryFailureTask implements Runnable {

    private DiscoveryActionListener listener;

    private int reason;

    DiscoveryFailureTask(DiscoveryActionListener listener, int reason) {
        this.listener = listener;
        this.reason = reason;
    }

    @Override
    public final void run() {
        switch(this.reason) {
            // BUSY changes nothing. The schedule keeps running, so the next tick browses again.
            case WifiP2pManager.BUSY:
                return;
            // NO_SERVICE_REQUESTS leaves the switch and ends in stopDiscovery, whatever the state.
            case WifiP2pManager.NO_SERVICE_REQUESTS:
                break;
            default:
                // Any other reason stops a Running discovery with an error. In other states it
                // falls out of the switch to stopDiscovery.
                if (this.listener.driver.state == State.Running) {
                    // A reason of -1 gets the busy-adapter message, and any other code gets the
                    // restart hint.
                    if (this.reason == -1) {
                        this.listener.driver.stopWithError(new Error(ErrorCode.Unknown, "The discovery stopped because the adapter is busy.", "Unknown", ""));
                    } else {
                        this.listener.driver.stopWithError(new Error(ErrorCode.Unknown, "The discovery stopped unexpectedly.", "Unknown", "Restart Wi-Fi Adapter"));
                    }

                    return;
                }
        }
        this.listener.driver.stopDiscovery();
    }

}
