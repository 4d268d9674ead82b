package com.lantavel.hype.drivers.wifidirect.service;

import com.lantavel.hype.State;

import com.lantavel.hype.drivers.GattServiceHelper;

import java.util.concurrent.TimeUnit;

/**
 * Allows up to two retries, two seconds apart, before giving up; three attempts in all.
 */
final class CreateGroupFailureTask implements Runnable {
    private CreateGroupListener owner;

    CreateGroupFailureTask(CreateGroupListener owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Giving up resets the count so the next start() gets its full set of retries.
        if (this.owner.owner.retryCount >= 2) {
            this.owner.owner.retryCount = 0;
            this.owner.owner.state = State.Idle;
            this.owner.owner.getListener().onGroupFailed();
        } else {
            this.owner.owner.retryCount++;
            GattServiceHelper.getScheduledExecutor(this.owner.owner.driverId).schedule(new GroupRetryTask(this.owner.owner), (long)2, TimeUnit.SECONDS);
        }

    }
}
