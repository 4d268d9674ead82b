/*
 * Fires when a connection attempt may have stalled. It clears the pending timeout, and if the link
 * is still down, it disconnects the client and reports a connection timeout error.
 */
package com.lantavel.hype.drivers.ble.gatt;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;

final class ConnectTimeoutTask implements Runnable {
    private GattClient controller;

    ConnectTimeoutTask(GattClient controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        String deviceMAC = "";
        if (controller.device != null && controller.device.getAddress() != null) {
            deviceMAC = controller.device.getAddress();
        }

        controller.cancelPendingTimeout();

        // A link that came up in time is left alone.
        if (!controller.isConnected()) {
            controller.disconnect();
            Error error = new Error(ErrorCode.ConnectionTimeout, "Connection timeout",
                    "The device doesn't response to connection request", "");
            controller.reportError(error);
        }
    }
}
