/*
 * Reads a Bluetooth socket on its own thread and posts each chunk to the BluetoothClassic executor
 * as a DataTask carrying a private copy. run queues OpenedTask before any read. A failure to open
 * the input queues an ErrorTask. End of stream or any read error calls fail, which stops the loop
 * and queues a ClosedTask.
 */
package com.lantavel.hype.drivers.bluetooth.socket;

import android.bluetooth.BluetoothSocket;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.TransportType;
import com.lantavel.hype.drivers.GattServiceHelper;

import java.io.BufferedInputStream;
import java.io.IOException;

public final class BluetoothReader extends Thread {
    private BluetoothSocket socket;
    private BufferedInputStream input;
    /**
     * Weak and package-visible; the tasks read it when they run and get null if the listener is
     * gone.
     */
    java.lang.ref.WeakReference listener;
    private Object lock;
    private volatile boolean running;
    /**
     * Sizes the BufferedInputStream; bufferSize sizes each read array, and both are 65536.
     */
    private static int defaultBufferSize = 65536;
    private final int bufferSize = 65536;

    public BluetoothReader(BluetoothSocket socket) {
        this.socket = socket;
    }

    private synchronized boolean isRunning() {
        return this.running;
    }

    public final void setListener(ReaderListener readerListener) {
        this.listener = new java.lang.ref.WeakReference(readerListener);
    }

    /**
     * Created on first use and reused for every read and available call.
     */
    private BufferedInputStream getInput() throws IOException {
        if (this.input == null) {
            try {
                this.input = new BufferedInputStream(this.socket.getInputStream(), defaultBufferSize);
            } catch (IOException e) {
                Error error = new Error(ErrorCode.StreamNotOpen, "Problem openning input stream", "", "");
                // On failure the error is posted and the exception passed on, so the caller's read
                // fails and fail runs too.
                GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothClassic).execute(new ErrorTask(this, error));
                throw e;
            }
        }

        return this.input;
    }

    private synchronized Object getLock() {
        if (this.lock == null) {
            this.lock = new Object();
        }

        return this.lock;
    }

    /**
     * Clearing running ends the outer loop in run after this iteration.
     */
    private void fail(Error error) {
        this.setRunning(false);
        GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothClassic).execute(new ClosedTask(this, error));
    }

    private synchronized void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Copies only the first bytesRead bytes, so the read array can be reused. An offset of 1200
     * yields a 1200-byte array.
     */
    private void dispatch(int bytesRead, byte[] readBytes) {
        synchronized(this.getLock()) {
            byte[] copy = new byte[bytesRead];
            System.arraycopy(readBytes, 0, copy, 0, bytesRead);
            GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothClassic).execute(new DataTask(this, copy));
        }
    }

    @Override
    public final void run() {
        this.setRunning(true);
        // Queued ahead of any DataTask.
        GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothClassic).execute(new OpenedTask(this));

        while (this.isRunning()) {
            try {
                int bufSz = this.bufferSize;
                int offset = 0;

                byte[] readBytes = new byte[bufSz];
                int bytes;
                // Reads into the unfilled tail of the array; -1 means end of stream. With 1200
                // bytes read and none available, 1200 bytes go out at once; a steady flow is sent
                // in full 65536-byte blocks.
                while ((bytes = this.getInput().read(readBytes, offset, bufSz - offset)) != -1) {
                    offset += bytes;
                    // Hand over the data once nothing more is pending or the buffer is full
                    if ((this.getInput().available() == 0 || offset == bufSz) && offset > 0) {
                        this.dispatch(offset, readBytes);
                        offset = 0;
                    }
                }

                // End of stream while still running is a failure. If running was already cleared,
                // the loop just stops.
                if (this.isRunning()) {
                    this.fail(new Error(ErrorCode.StreamNotOpen, "Problem with stream", "", ""));
                }
            } catch (IOException e) {
                // This also catches a failed getInput, so the listener sees ErrorTask's onError
                // and then ClosedTask's onClosed.
                this.fail(new Error(ErrorCode.StreamNotOpen, "Problem with stream", "", ""));
            }
        }
    }
}
