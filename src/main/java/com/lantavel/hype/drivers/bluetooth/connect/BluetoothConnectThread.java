/*
 * Opens an insecure RFCOMM connection to one device on its own thread. The blocking connect runs
 * once, and the result is posted to the BluetoothClassic single-thread executor as a
 * ConnectSuccessTask or a ConnectFailureTask. Those tasks read the weak listener field and reach
 * the socket through getSocket. close clears the running flag and closes the same socket.
 */
package com.lantavel.hype.drivers.bluetooth.connect;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.TransportType;
import com.lantavel.hype.drivers.GattServiceHelper;
import com.lantavel.hype.drivers.ble.gatt.BluetoothConnectListener;
import com.lantavel.hype.drivers.bluetooth.BluetoothUuids;

import java.io.IOException;

public final class BluetoothConnectThread extends Thread {
    private BluetoothDevice device;
    private volatile boolean running;
    private BluetoothSocket socket;
    /**
     * Package-visible so the connect tasks can reach the listener; it yields null once the
     * listener is collected.
     */
    java.lang.ref.WeakReference listener;

    public BluetoothConnectThread(BluetoothDevice device, BluetoothConnectListener connectListener) {
        this.device = device;
        this.listener = new java.lang.ref.WeakReference(connectListener);
    }

    private synchronized boolean isRunning() {
        return this.running;
    }

    private synchronized void setRunning(boolean newValue) {
        this.running = newValue;
    }

    final synchronized void cancel() {
        this.setRunning(false);
    }

    /**
     * Created lazily and cached, so connect, the failure task and close all act on one socket.
     */
    public final BluetoothSocket getSocket() throws IOException {
        if (this.socket == null) {
            this.socket = this.device.createInsecureRfcommSocketToServiceRecord(BluetoothUuids.SERVICE_UUID);
        }
        return this.socket;
    }

    @Override
    public final void run() {
        this.setRunning(true);

        // The loop body runs at most once, because every path through it clears running.
        while (this.isRunning()) {
            Error error = null;
            boolean errored = false;

            try {
                this.getSocket().connect();
                this.setRunning(false);
            } catch (IOException e) {
                this.setRunning(false);
                error = new Error(ErrorCode.ConnectionTimeout, "Connection problem", "", "");
                errored = true;
            }

            // running is always false by this point, so the branch depends only on whether connect
            // threw an IOException.
            this.setRunning(false);
            if (!this.isRunning() && error != null) {
                GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothClassic).execute(new ConnectFailureTask(this, error));
            } else if (!this.isRunning() && !errored) {
                GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothClassic).execute(new ConnectSuccessTask(this));
            }
        }
    }

    public final void close() throws IOException {
        this.setRunning(false);
        // Closing a BluetoothSocket aborts a blocking connect, which then throws, so a failure
        // task is still posted.
        this.getSocket().close();
    }
}
