package com.lantavel.hype.drivers.ble.gatt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;

/**
 * Request high BLE connection priority (API level 21 & above).
 */

final class ConnectionPriorityTask
        implements Runnable {
    // The controller for the GATT service.
    private GattClient controller;

    /**
     * Constructor.
     *
     * @param controller the controller for the GATT service.
     */
    ConnectionPriorityTask(GattClient controller) {
        this.controller = controller;
    }

    /**
     * The operation to be performed when the background execution starts.
     */
    @Override
    @SuppressLint("NewApi")
    public void run() {
        BluetoothGatt gatt = this.controller.obtainGatt();
        // This needs API level 21; the lint check is suppressed, so callers must check the level
        // themselves. A null GATT throws here.
        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
    }
}
