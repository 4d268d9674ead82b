/*
 * Receives a device and its one-byte packed flag state whenever DeviceState changes a flag.
 */
package com.lantavel.hype.drivers.bluetooth.gatt;

import android.bluetooth.BluetoothDevice;

public interface GattServerEvents {
    void onStateUpdated(BluetoothDevice bluetoothDevice, byte[] state);
}
