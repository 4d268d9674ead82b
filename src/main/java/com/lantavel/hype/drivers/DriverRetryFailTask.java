/*
 * Runs one second after a driver start failure and fails the manager with that error only if every
 * driver is still Idle.
 */
package com.lantavel.hype.drivers;

final class DriverRetryFailTask implements Runnable {
    private DriverStartFailedTask task;

    DriverRetryFailTask(DriverStartFailedTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        if(this.task.manager.getRegistry().allInState(Driver.DriverState.Idle)) {
            this.task.manager.stateManager.onFailed(this.task.error);
        }

    }
}
