/*
 * Reports a successful connect by calling onConnected on the thread's listener, on the executor
 * thread.
 */
package com.lantavel.hype.drivers.bluetooth.connect;

import com.lantavel.hype.drivers.ble.gatt.BluetoothConnectListener;

final class ConnectSuccessTask implements Runnable {
    private BluetoothConnectThread connectThread;

    ConnectSuccessTask(BluetoothConnectThread connectThread) {
        this.connectThread = connectThread;
    }

    @Override
    public final void run() {
        ((BluetoothConnectListener)this.connectThread.listener.get()).onConnected();
    }
}
