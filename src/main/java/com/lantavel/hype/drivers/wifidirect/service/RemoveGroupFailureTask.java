/*
 * Treats a failed removeGroup like a successful one: while Starting the manager goes on to
 * createGroup, while Stopping it resets to Idle and calls onGroupStopped.
 */
package com.lantavel.hype.drivers.wifidirect.service;

import android.net.wifi.p2p.WifiP2pManager;

import com.lantavel.hype.State;

final class RemoveGroupFailureTask implements Runnable {
    private int reason;
    private RemoveGroupListener listener;

    RemoveGroupFailureTask(RemoveGroupListener listener, int reason) {
        this.listener = listener;
        this.reason = reason;
    }

    @Override
    public final void run() {
        if (this.listener.owner.state == State.Starting) {
            this.listener.owner.createGroup();
        } else if (this.listener.owner.state == State.Stopping) {
            if (this.reason == WifiP2pManager.BUSY) {
                // Busy: nothing extra is done
            }

            // Reached for every reason code, so a stop still ends in onGroupStopped.
            this.listener.owner.reset();
        }

    }
}
