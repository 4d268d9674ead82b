/*
 * Cancels the GATT server connection to one device; GattServerDriver posts it to the main looper
 * when that device disconnects.
 */
package com.lantavel.hype.drivers.bluetooth.gatt;

import android.bluetooth.BluetoothDevice;

final class DisconnectTask implements Runnable{
    private BluetoothDevice device;
    private GattServerDriver owner;

    DisconnectTask(GattServerDriver serverDriver, BluetoothDevice device) {
        super();
        owner = serverDriver;
        this.device = device;

    }

    @Override
    public void run() {
        owner.getServer().cancelConnection(device);
    }
}
