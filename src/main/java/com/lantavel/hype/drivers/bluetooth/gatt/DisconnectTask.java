package com.lantavel.hype.drivers.bluetooth.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;

/**
 * Cancels one device's connection; the server is looked up when the task runs, not when it is
 * created.
 */
final class DisconnectTask implements Runnable{
    private BluetoothDevice device;
    private GattServerDriver owner;

    DisconnectTask(GattServerDriver serverDriver, BluetoothDevice dev) {
        super();
        owner = serverDriver;
        device = dev;

    }

    @Override
    public void run() {
        BluetoothGattServer server = owner.getServer();
        server.cancelConnection(device);
    }
}
