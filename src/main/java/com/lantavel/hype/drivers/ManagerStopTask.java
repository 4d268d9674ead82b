package com.lantavel.hype.drivers;

/**
 * Holds one manager; each run suppresses that manager's ready notice and then stops its state
 * manager.
 */
final class ManagerStopTask implements Runnable {
    private DriverManager manager;

    ManagerStopTask(DriverManager manager) {
        this.manager = manager;
    }

    /**
     * The readySuppressed flag is set before the stop so that DriverReadyTask skips the
     * onAdapterReady notice after it.

     */
    @Override
    public final void run() {
        this.manager.readySuppressed = true;
        this.manager.stateManager.stop();
    }
}
