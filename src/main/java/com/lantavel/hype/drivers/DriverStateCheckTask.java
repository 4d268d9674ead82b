/*
 * Asks the state manager to report the manager started when a driver starts, unless the manager
 * already reports Running.
 */
package com.lantavel.hype.drivers;

final class DriverStateCheckTask implements Runnable {
    private DriverManager manager;

    DriverStateCheckTask(DriverManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        if(this.manager.getState() != Driver.DriverState.Running) {
            this.manager.stateManager.onStarted();
        }

    }
}
