package com.lantavel.hype.drivers.ble.gatt;

/**
 * Reports a failed service discovery for the given discovery task.
 */

final class DiscoverFailedTask
        implements Runnable {
    // The discovery task whose discovery could not be started.
    private DiscoverServicesTask parent;

    /**
     * Constructor.
     *
     * @param parent the parent discover services task.
     */
    DiscoverFailedTask(DiscoverServicesTask parent) {
        // Only the parent is kept; its controller is read when the task runs.
        this.parent = parent;
    }

    /**
     * The operation to be performed when the background execution starts.
     */
    @Override
    public void run() {
        // The failure is reported with status 0, since no status exists when discovery could not
        // start.
        final int status = 0;
        // Handled by the parent's controller like any other discovery failure.
        this.parent.controller.onServicesDiscoveryFailed(status);
    }
}
