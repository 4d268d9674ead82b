/*
 * Retries a failed createGroup after two seconds, or gives up after the third failure.
 */
package com.lantavel.hype.drivers.wifidirect.service;

import com.lantavel.hype.State;

import com.lantavel.hype.drivers.GattServiceHelper;

import java.util.concurrent.TimeUnit;

final class CreateGroupFailureTask implements Runnable {
    private CreateGroupListener listener;

    CreateGroupFailureTask(CreateGroupListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        // First failure: 0 becomes 1 and a retry is scheduled; second: 1 becomes 2; third sees 2,
        // resets it to 0, returns to Idle and calls onGroupFailed.
        if (this.listener.owner.retryCount >= 2) {
            this.listener.owner.retryCount = 0;
            this.listener.owner.state = State.Idle;
            this.listener.owner.getListener().onGroupFailed();
        } else {
            this.listener.owner.retryCount++;
            GattServiceHelper.getScheduledExecutor(this.listener.owner.threadId).schedule(new GroupRetryTask(this.listener.owner), 2L, TimeUnit.SECONDS);
        }

    }
}
