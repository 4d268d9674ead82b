package com.lantavel.hype.drivers.wifidirect.service;

import com.lantavel.hype.State;

/**
 * A failed removal moves forward as well: Starting still creates a group and Stopping still
 * resets.
 */
final class RemoveGroupFailureTask implements Runnable {
    private int reason;
    private RemoveGroupListener owner;

    RemoveGroupFailureTask(RemoveGroupListener owner, int reason) {
        this.owner = owner;
        this.reason = reason;
    }

    @Override
    public final void run() {
        int reason = this.reason;
        // Failure is usually "no group to remove", so creating the group goes ahead.
        if (this.owner.owner.state == State.Starting) {
            this.owner.owner.createGroup();
        } else if (this.owner.owner.state == State.Stopping) {
            if (reason == 2) {
                // WifiP2pManager.BUSY: nothing extra is done
            }

            this.owner.owner.reset();
        }

    }
}
