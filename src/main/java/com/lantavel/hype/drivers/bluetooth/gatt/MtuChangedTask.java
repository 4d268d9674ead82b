/*
 * Forwards a negotiated MTU for one device to GattServerListener.onMtuChanged on the BLE executor.
 * The value is passed on as received, with no bounds check and no storage here.
 */
package com.lantavel.hype.drivers.bluetooth.gatt;

import android.bluetooth.BluetoothDevice;

import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;

final class MtuChangedTask implements Runnable {
    private GattServerCallback callback;
    private int mtu;
    private BluetoothDevice device;

    MtuChangedTask(GattServerCallback gattServerCallback, int mtu, BluetoothDevice device) {
        this.callback = gattServerCallback;
        this.mtu = mtu;
        this.device = device;
    }

    @Override
    public final void run() {
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        StringBuilder stringBuilder = new StringBuilder("onMtuChanged mtu: ");
        stringBuilder.append(mtu);
        callback.getCallback().onMtuChanged(device, mtu);
    }
}
