/*
 * Runnable that HypeCore.notifyStop queues on the dispatch executor to pass the stop reason to
 * each state observer, iterating a copy of the observer list.
 */
package com.lantavel.hype;

import java.util.ArrayList;

final class StopNotifyTask implements Runnable {
    private Error error;
    private HypeCore core;

    StopNotifyTask(HypeCore core, Error error) {
        this.core = core;
        this.error = error;
    }

    @Override
    public final void run() {
        ArrayList<StateObserver> observers = new ArrayList<>(core.getStateObservers());

        // Notify observers
        for (StateObserver observer : observers) {
            observer.onHypeStop(this.error);
        }
    }
}
