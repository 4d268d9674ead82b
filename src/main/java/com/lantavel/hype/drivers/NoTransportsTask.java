/*
 * Scheduled one second after onStart started no driver; if every driver is still Idle then, it
 * fails the manager start with a no-transports error.
 */
package com.lantavel.hype.drivers;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;

final class NoTransportsTask implements Runnable {
    private DriverManager manager;

    NoTransportsTask(DriverManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        if(this.manager.getRegistry().allInState(Driver.DriverState.Idle)) {
            this.manager.stateManager.onFailed(new Error(ErrorCode.Unknown, "No available transports.", "", ""));
        }

    }
}
