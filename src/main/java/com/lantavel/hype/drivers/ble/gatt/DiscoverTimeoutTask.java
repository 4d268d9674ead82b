/*
 * Fires when service discovery may have stalled. It clears the pending discovery timeout, and if
 * the link is still connected but services are not yet discovered, it reports a discovery failure
 * to the client.
 */
package com.lantavel.hype.drivers.ble.gatt;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;

final class DiscoverTimeoutTask implements Runnable {
    private GattClient controller;

    DiscoverTimeoutTask(GattClient controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        String deviceMAC = "";
        if (controller.device != null && controller.device.getAddress() != null) {
            deviceMAC = controller.device.getAddress();
        }

        // The pending timeout, this one, is cleared first so that a later discovery can arm a new
        // one.
        controller.cancelDiscoveryTimeout();

        // A dropped link ends the task without any report.
        if (!controller.isConnected()) {
            return;
        }

        if (!controller.isServicesDiscovered()) {
            Error error = new Error(ErrorCode.ConnectionTimeout, "Discover services timeout",
                    "The device doesn't response to discover request", "");

            // The failure carries a fixed reason of zero rather than a status from the stack.
            final int reason = 0;
            controller.onServicesDiscoveryFailed(reason);
        }
    }
}
