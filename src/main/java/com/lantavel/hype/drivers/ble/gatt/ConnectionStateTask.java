/*
 * Turns a connection-state callback into onConnected or onDisconnected on the BLE executor. Unlike
 * the other tasks, it holds the listener captured when GattCallbackHandler queued it, so it calls
 * that object even if the handler's weak reference has cleared since.
 */
package com.lantavel.hype.drivers.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;

final class ConnectionStateTask implements Runnable {
    private GattCallbackHandler owner;
    private int status;
    private int newState;
    private GattListener listener;
    private BluetoothGatt gatt;

    ConnectionStateTask(GattCallbackHandler gattCallbackHandler, int status, int newState, GattListener gattListener, BluetoothGatt bluetoothGatt) {
        this.owner = gattCallbackHandler;
        this.status = status;
        this.newState = newState;
        this.listener = gattListener;
        this.gatt = bluetoothGatt;
    }

    public final void run() {
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        StringBuilder sb = new StringBuilder("onConnectionStateChange status: ");
        sb.append(this.status);
        // A failed status overrides newState: status 8 with STATE_CONNECTED still reports
        // onDisconnected with 8.
        if (this.status != BluetoothGatt.GATT_SUCCESS) {
            this.listener.onDisconnected(this.gatt, this.status);
        } else if (BluetoothProfile.STATE_CONNECTED == this.newState) {
            this.listener.onConnected(this.gatt);
        } else if (this.newState == BluetoothProfile.STATE_DISCONNECTED) {
            this.listener.onDisconnected(this.gatt, this.status);
        }
    }
}
