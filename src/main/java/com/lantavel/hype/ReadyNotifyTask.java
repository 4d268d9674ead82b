/*
 * Runnable that calls onHypeReady on each state observer present when it runs, iterating a copy of
 * the list.
 */
package com.lantavel.hype;

import java.util.ArrayList;

final class ReadyNotifyTask implements Runnable {
    private HypeCore core;

    ReadyNotifyTask(HypeCore core) {
        this.core = core;
    }

    @Override
    public final void run() {
        ArrayList<StateObserver> observers = new ArrayList<>(core.getStateObservers());

        // Notifies the observers
        for (StateObserver observer : observers) {
            observer.onHypeReady();
        }
    }
}
