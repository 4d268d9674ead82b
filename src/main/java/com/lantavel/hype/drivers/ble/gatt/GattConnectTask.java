package com.lantavel.hype.drivers.ble.gatt;

import android.bluetooth.BluetoothGatt;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;

/**
 * Makes a connection attempt.
 * If already connected the link is reported up again; otherwise it connects and arms the
 * connection timeout, or reports a connection timeout error if the connect cannot start.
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

            // A link that is still up is reported as connected again.
            if (this.controller.isConnected()) {
                // Returns without a new connect call, so a repeated task does not start a second
                // attempt.
                this.controller.notifyConnected();
                return;
            }

            // Once the connect call has started, the timeout reports it if it never completes.
            if (this.controller.connectWithDelay()) {
                controller.scheduleConnectionTimeout();
                return;
            }

            // Reached only when the connect call could not start, which is reported as a timeout.
            Error error = new Error(ErrorCode.ConnectionTimeout, "Connection problem", "", "");
            controller.reportError(error);
        }
    }
}
