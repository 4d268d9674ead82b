/*
 * Runnable that HypeCore.notifyStart queues on the dispatch executor, after calling
 * SessionInfo.getUuid, to call onHypeStart on each state observer.
 */
package com.lantavel.hype;

import java.util.ArrayList;

final class StartNotifyTask implements Runnable {
    private HypeCore core;

    StartNotifyTask(HypeCore core) {
        this.core = core;
    }

    @Override
    public final void run() {
        ArrayList<StateObserver> observers = new ArrayList<>(core.getStateObservers());

        // Notify observers
        for (StateObserver observer : observers) {
            observer.onHypeStart();
        }
    }
}
