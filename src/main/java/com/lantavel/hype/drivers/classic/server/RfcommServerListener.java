/*
 * Receives RfcommServerThread's events (accepted sockets, start, failed start, stop and accept
 * errors), each from the BluetoothClassic executor.
 */
package com.lantavel.hype.drivers.classic.server;

import android.bluetooth.BluetoothSocket;

import com.lantavel.hype.Error;

public interface RfcommServerListener {

    void onConnected(BluetoothSocket socket);
    void onServerStarted();
    void onServerFailedStarting(Error err);
    void onServerStopped();
    void onServerError(Error err);


}
