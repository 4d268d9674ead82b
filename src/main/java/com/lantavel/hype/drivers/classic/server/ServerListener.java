package com.lantavel.hype.drivers.classic.server;

import android.bluetooth.BluetoothSocket;

import com.lantavel.hype.Error;

/**
 * Callbacks from the RFCOMM server, all delivered on the shared single-thread executor.
 */
public interface ServerListener {

    void onConnected(BluetoothSocket socket);
    void onStarted2();
    void onStartFailed2(Error err);
    void onRetry();
    void onStopFailed2(Error err);


}
