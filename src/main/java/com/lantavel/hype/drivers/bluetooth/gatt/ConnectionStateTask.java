/*
 * Turns one connection state change into a connect or disconnect event for the GattServerListener.
 * status decides first: any value other than GATT_SUCCESS is reported as a disconnect with a Gatt
 * failed error, whatever newState says. With success, STATE_CONNECTED maps to onDeviceConnected
 * and STATE_DISCONNECTED to onDeviceDisconnected with a NotConnected error. Any other state, such
 * as connecting, produces no listener call.
 */
package com.lantavel.hype.drivers.bluetooth.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;

final class ConnectionStateTask implements Runnable {
    private GattServerCallback callback;
    private int newState;
    private int status;
    private BluetoothDevice device;

    ConnectionStateTask(GattServerCallback gattServerCallback, int status, int newState, BluetoothDevice device) {
        this.callback = gattServerCallback;
        this.status = status;
        this.newState = newState;
        this.device = device;
    }

    @Override
    public final void run() {
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        StringBuilder stringBuilder = new StringBuilder(" onConnectionStateChange status: ");
        stringBuilder.append(status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (BluetoothProfile.STATE_CONNECTED == newState) {
                callback.getCallback().onDeviceConnected(device);
            } else
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Both disconnect paths use ErrorCode.NotConnected, and only the message tells
                    // a normal disconnect from a failed status.
                    Error err = new Error(ErrorCode.NotConnected, "Device is not connected", "", "");
                    logLevel = LogLevel.LevelInfo;
                    LogLayer layer = LogLayer.LayerDrivers;
                    Object[] formatArgs = new Object[]{"", ""};
                    callback.getCallback().onDeviceDisconnected(device, err);
                } else {
                    logLevel = LogLevel.LevelInfo;
                    LogLayer layer = LogLayer.LayerDrivers;
                    stringBuilder = new StringBuilder("onConnectionStateChange ignore state: ");
                    stringBuilder.append(newState);
                }
        } else {
            // For example, a nonzero status paired with newState STATE_CONNECTED still ends here,
            // so the listener sees a disconnect rather than a connect.
            Error err = new Error(ErrorCode.NotConnected, "Gatt failed", "", "");
            callback.getCallback().onDeviceDisconnected(device, err);
        }
    }
}
