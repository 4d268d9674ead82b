/*
 * Tells the GATT client's current service listener that the link is up; when no listener is set,
 * the task does nothing.
 */
package com.lantavel.hype.drivers.ble.gatt;

final class ConnectedNotifyTask implements Runnable {
    private GattClient controller;

    ConnectedNotifyTask(GattClient controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        GattEventListener listener;
        if ((listener = controller.getServiceListener()) != null) {
            listener.onConnected();
        }
    }
}
