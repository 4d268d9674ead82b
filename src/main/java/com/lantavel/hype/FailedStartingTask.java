/*
 * Runnable that HypeCore.notifyFailedStarting dispatches to report a start failure to every
 * registered state observer.
 */
package com.lantavel.hype;

import java.util.ArrayList;

final class FailedStartingTask implements Runnable {
    private Error error;
    private HypeCore core;

    FailedStartingTask(HypeCore core, Error error) {
        this.core = core;
        this.error = error;
    }

    @Override
    public final void run() {
        // Iterates a copy, so observers that add or remove themselves during the callback do not
        // disturb this loop.
        ArrayList<StateObserver> observers = new ArrayList<StateObserver>(core.getStateObservers());

        // Notifies the observers
        for (StateObserver observer : observers) {
            observer.onHypeFailedStarting(this.error);
        }
    }
}
