package com.lantavel.hype.drivers.ble.gatt;

/**
 * Runnable operation to be performed by the service to close BluetoothGatt.
 */

final class GattCloseTask
        implements Runnable {
    // The controller for the GATT service.
    private GattClient controller;

    /**
     * Constructor.
     *
     * @param controller the controller for the GATT service.
     */
    GattCloseTask(GattClient controller) {
        this.controller = controller;
    }

    /**
     * The operation to be performed when the background execution starts.
     */
    @Override
    public void run() {
        try {
            // A missing GATT shows up as a NullPointerException, which is ignored so the error
            // handling below still runs.
            this.controller.obtainGatt().close();
        } catch (NullPointerException e) {
            // Ignored: there is no GATT to close.
        }
        // The error handler is called with null even when close succeeded.
        controller.handleError(null);
    }
}
