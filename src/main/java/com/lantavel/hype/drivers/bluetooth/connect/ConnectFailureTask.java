/*
 * Reports a failed connect on the executor thread. It first closes the thread's socket, printing
 * any close error, then clears the running flag and passes the error to the listener's onFailed.
 */
package com.lantavel.hype.drivers.bluetooth.connect;

import com.lantavel.hype.Error;
import com.lantavel.hype.drivers.ble.gatt.BluetoothConnectListener;

import java.io.IOException;

final class ConnectFailureTask implements Runnable {
    private BluetoothConnectThread connectThread;
    private Error error;

    ConnectFailureTask(BluetoothConnectThread connectThread, Error error) {
        this.connectThread = connectThread;
        this.error = error;
    }

    @Override
    public final void run() {
        try {
            this.connectThread.getSocket().close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.connectThread.cancel();
        ((BluetoothConnectListener)this.connectThread.listener.get()).onFailed(this.error);
    }
}
