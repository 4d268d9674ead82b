/*
 * Hands the error it was built with to the GATT client's current service listener as a write
 * error; nothing happens when no listener is set.
 */
package com.lantavel.hype.drivers.ble.gatt;

import com.lantavel.hype.Error;

final class ErrorNotifyTask implements Runnable {
    private Error error;
    private GattClient controller;

    ErrorNotifyTask(GattClient controller, Error error) {
        this.controller = controller;
        this.error = error;
    }

    @Override
    public void run() {
        GattEventListener listener;
        if ((listener = controller.getServiceListener()) != null) {
            controller.getServiceListener().onWriteError(error);
        }
    }
}
