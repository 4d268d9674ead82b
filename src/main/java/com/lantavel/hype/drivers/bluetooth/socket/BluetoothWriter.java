/*
 * Writes to a Bluetooth socket from a lazily created single-thread executor. start opens a
 * 32768-byte buffered output stream and, on success, sets ready and calls onSpaceAvailable. write
 * queues a WriteTask and returns the full length, but only while ready. fail closes the socket's
 * output, clears ready and calls onClosed. setListener resets ready, so it must come before start.
 */
package com.lantavel.hype.drivers.bluetooth.socket;

import android.bluetooth.BluetoothSocket;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes data to a Bluetooth socket on a background thread
 */
public final class BluetoothWriter {
    /**
     * Package-visible so WriteTask can check the connection.
     */
    BluetoothSocket socket;
    private BufferedOutputStream output;
    private WeakReference listener;
    private ExecutorService executor;

    /**
     * Gates write. start sets it; setListener and fail clear it. WriteTask checks it before each
     * chunk.
     */
    boolean ready;

    private WriterListener getListener() {
        return (WriterListener) this.listener.get();
    }

    public BluetoothWriter(BluetoothSocket socket) {
        this.socket = socket;
    }

    public final void setListener(WriterListener writerListener) {
        this.listener = new WeakReference(writerListener);
        this.ready = false;
    }

    /**
     * When the output cannot be opened, getOutput has already called onError, and ready stays
     * false.
     */
    public final void start() {
        if (this.getOutput() != null) {
            this.ready = true;
            this.getListener().onSpaceAvailable();
        }
    }

    final BufferedOutputStream getOutput() {
        if (this.output == null) {
            try {
                this.output = new BufferedOutputStream(this.socket.getOutputStream(), 32768);
            } catch (IOException e) {
                this.getListener().onError(new Error(ErrorCode.StreamNotOpen));
            }
        }

        return this.output;
    }

    /**
     * The output stream is closed only while the socket reports connected.
     */
    void fail(Error error) {
        try {
            if (this.socket.isConnected()) {
                this.socket.getOutputStream().close();
            }
        } catch (IOException e) {
            // closing the output failed; the writer is failed all the same
        }

        this.ready = false;
        this.getListener().onClosed(error);
    }

    /**
     * The reported length counts bytes accepted, not bytes written; a later failure arrives
     * through onClosed. The single-thread executor runs the tasks in the order they were queued.
     */
    public final int write(byte[] data) {
        if (!this.ready) {
            return 0;
        } else {
            if (this.executor == null) {
                this.executor = Executors.newSingleThreadExecutor();
            }

            this.executor.execute(new WriteTask(this, data));
            return data.length;
        }
    }
}
