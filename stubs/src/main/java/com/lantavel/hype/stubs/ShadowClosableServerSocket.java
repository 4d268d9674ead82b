package com.lantavel.hype.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for Robolectric's listening RFCOMM socket, whose close() leaves a waiting accept()
 * blocked for good: here, as on a device, closing the socket makes a waiting accept() throw. It
 * also keeps the socket that is accepting, so the host can connect a remote device to it.
 */
@Implements(BluetoothServerSocket.class)
public class ShadowClosableServerSocket {

    private static volatile BluetoothServerSocket accepting;

    @RealObject private BluetoothServerSocket realSocket;
    private final LinkedBlockingQueue<BluetoothSocket> sockets = new LinkedBlockingQueue<>();
    private volatile boolean closed;
    private volatile Thread acceptThread;

    /**
     * The listening socket an accept() waits on, once there is one (up to 10 s).
     */
    public static BluetoothServerSocket awaitAccepting() throws InterruptedException {
        for (int i = 0; i < 200 && accepting == null; i++) {
            Thread.sleep(50);
        }
        return accepting;
    }

    /**
     * Waits for a connecting device, or until the socket is closed.
     */
    @Implementation
    protected BluetoothSocket accept(int timeout) throws IOException {
        this.acceptThread = Thread.currentThread();
        accepting = this.realSocket;
        try {
            if (this.closed) {
                throw new IOException("Socket closed");
            }
            // The timeout is ignored: this waits until a device connects or close() is called,
            // unlike Android, which throws IOException once the timeout passes.
            BluetoothSocket socket = this.sockets.take();
            socket.connect();
            return socket;
        } catch (InterruptedException e) {
            throw new IOException("Socket closed", e);
        } finally {
            accepting = null;
        }
    }

    @Implementation
    protected void close() throws IOException {
        this.closed = true;
        Thread thread = this.acceptThread;
        if (thread != null) {
            // Wakes the accept() waiting on this socket
            thread.interrupt();
        }
    }

    /**
     * A remote device connects: the socket accept() hands over; its pipes are the remote's end.
     */
    public BluetoothSocket deviceConnected(BluetoothDevice device) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ReflectionHelpers.setField(socket, "mDevice", device);
        this.sockets.offer(socket);
        return socket;
    }
}
