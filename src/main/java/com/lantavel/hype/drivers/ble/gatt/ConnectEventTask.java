/*
 * Tells the GATT client's current service listener that subscription has completed; when no
 * listener is set, the task does nothing.
 */
package com.lantavel.hype.drivers.ble.gatt;

final class ConnectEventTask implements Runnable {
    private GattClient controller;

    ConnectEventTask(GattClient controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        GattEventListener listener;
        if ((listener = controller.getServiceListener()) != null) {
            listener.onSubscribed();
        }
    }
}
