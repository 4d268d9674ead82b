/*
 * Reports the outcome of one notification sent to a device and chooses the listener method by
 * status. GATT_SUCCESS goes to onNotificationSent, and every other value goes to
 * onNotificationFailed with the same status, so the listener can see why it failed.
 */
package com.lantavel.hype.drivers.bluetooth.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;

final class NotificationSentTask implements Runnable {
    private GattServerCallback callback;
    private int status;
    private BluetoothDevice device;

    NotificationSentTask(GattServerCallback gattServerCallback, int status, BluetoothDevice device) {
        this.callback = gattServerCallback;
        this.status = status;
        this.device = device;
    }

    @Override
    public final void run() {
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        StringBuilder stringBuilder = new StringBuilder("onNotificationSent status: ");
        stringBuilder.append(status);
        stringBuilder.append("Thread id = ");
        stringBuilder.append(Thread.currentThread().getId());
        // The status is passed on in both branches, so onNotificationSent always receives
        // GATT_SUCCESS.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback.getCallback().onNotificationSent(device, status);
        } else {
            callback.getCallback().onNotificationFailed(device, status);
        }
    }
}
