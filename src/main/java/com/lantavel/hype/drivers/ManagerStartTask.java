package com.lantavel.hype.drivers;

final class ManagerStartTask implements Runnable {
    private DriverManager manager;

    ManagerStartTask(DriverManager manager) {
        this.manager = manager;
    }

    /**
     * The starting flag is set before the stop so that DriverReadyTask skips the onStopped notice
     * during a restart.
     */
    @Override
    public final void run() {
        this.manager.starting = true;
        this.manager.stateManager.stop();
    }
}
