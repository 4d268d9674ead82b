/*
 * Passes a dropped link's GATT status and error, both fixed at construction, to the GATT client's
 * current service listener; nothing happens when no listener is set.
 */
package com.lantavel.hype.drivers.ble.gatt;

import com.lantavel.hype.Error;

final class StatusEventTask implements Runnable {
    private int status;
    private Error error;
    private GattClient controller;

    StatusEventTask(GattClient controller, int status, Error error) {
        this.controller = controller;
        this.status = status;
        this.error = error;
    }

    @Override
    public void run() {
        GattEventListener listener;
        if ((listener = controller.getServiceListener()) != null) {
            // The status is the GATT status the live link dropped with.
            listener.onLinkLost(status, error);
        }
    }
}
