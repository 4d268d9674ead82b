package com.lantavel.hype.drivers.ble.gatt;

import android.bluetooth.BluetoothGatt;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;

/**
 * Handles a connection problem.
 * If still connected a reconnect is scheduled; otherwise the connection is retried
 * or a connection timeout error is reported.
 */

final class GattConnectTask
        implements Runnable {
    // The controller for the GATT service.
    private GattClient controller;

    /**
     * Constructor.
     *
     * @param controller the controller for the GATT service.
     */
    GattConnectTask(GattClient controller) {
        this.controller = controller;
    }

    /**
     * The operation to be performed when the background execution starts.
     */
    @Override
    public void run() {
        // Note: Only proceed if we still have the device available.
        if (this.controller.getDevice() != null) {
            // The fetched GATT is not used below.
            BluetoothGatt gatt = this.controller.obtainGatt();

            // A link that is still up is reconnected rather than reported as failed.
            if (this.controller.isConnected()) {
                this.controller.notifyConnected();
                return;
            }

            // When a delayed connect is allowed, the connection is retried instead of failing
            // right away.
            if (this.controller.connectWithDelay()) {
                controller.scheduleConnectionTimeout();
                return;
            }

            // Reached only when neither reconnect nor retry applies, so the problem is reported as
            // a timeout.
            Error error = new Error(ErrorCode.ConnectionTimeout, "Connection problem", "", "");
            controller.reportError(error);
        }
    }
}
