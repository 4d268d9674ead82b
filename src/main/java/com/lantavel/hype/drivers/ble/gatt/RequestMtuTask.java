/*
 * Asks the connected GATT to use the given MTU while holding the client's operation lock, and
 * reports a failed MTU change when the request cannot be made.
 */
package com.lantavel.hype.drivers.ble.gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.os.Build;

final class RequestMtuTask
        implements Runnable{

    private int mtuSize;
    private GattClient controller;

    RequestMtuTask(GattClient controller, int mtuSize) {
        this.controller = controller;
        this.mtuSize = mtuSize;
    }

    /**
     * The operation to be performed when the background execution starts.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void run() {
        try {
            this.controller.acquireOperationLock();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        boolean requested = false;

        if (this.controller.isConnected()) {
            BluetoothGatt gatt = this.controller.obtainGatt();
            requested = gatt.requestMtu(mtuSize);
        }

        // Either the link was down or the stack refused the request, so no MTU callback will
        // follow and the failure is reported here instead.
        if (requested == false) {
            controller.onMtuChangeFailed(controller.obtainGatt(), this.mtuSize);
        }
    }
}
