package com.lantavel.hype.drivers.bluetooth.connect;

import com.lantavel.hype.drivers.ble.gatt.GattErrorListener;

final class ConnectSuccessTask implements Runnable {
    private BluetoothConnectThread connectThread;

    ConnectSuccessTask(BluetoothConnectThread connectThread) {
        this.connectThread = connectThread;
    }

    @Override
    public final void run() {
        ((GattErrorListener)this.connectThread.listener.get()).onReady();
    }
}
