/*
 * Retries createGroup after the delay, but only while the manager is still Starting; once a formed
 * group has made it Running, nothing happens.
 */
package com.lantavel.hype.drivers.wifidirect.service;

import com.lantavel.hype.State;

final class GroupRetryTask implements Runnable {
    private WifiDirectGroupManager owner;

    GroupRetryTask(WifiDirectGroupManager owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (this.owner.state == State.Starting) {
            this.owner.createGroup();
        }

    }
}
