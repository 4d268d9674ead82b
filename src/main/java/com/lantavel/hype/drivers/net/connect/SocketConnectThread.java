/*
 * Makes one blocking TCP connection attempt on its own thread. It hands the result to the NSD
 * single-thread executor as a ConnectedTask or FailedTask, so listener callbacks run off this
 * thread. The running flag ends the loop after a single attempt, and other threads can also clear
 * it through cancel() or closeSocket().
 */
package com.lantavel.hype.drivers.net.connect;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.TransportType;
import com.lantavel.hype.drivers.GattServiceHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

// Connects a socket to the given address and port and reports the outcome to the listener
public final class SocketConnectThread extends Thread {



    private volatile boolean running;
    private InetAddress address;
    private Socket socket;
    private int port;
    /**
     * Package-visible so the two tasks can reach the listener, and held weakly so this thread does
     * not keep the listener alive.
     */
    WeakReference listener;


    public SocketConnectThread(InetAddress address, int port, ConnectionListener listener) {
        this.listener = new WeakReference(listener);
        this.address = address;
        this.port = port;
    }

    private synchronized boolean isRunning() {
        return this.running;
    }

    private synchronized void setRunning(boolean isRunning) {
        this.running = isRunning;
    }

    public final synchronized void cancel() {
        this.setRunning(false);
    }

    public final void run() {
        this.setRunning(true);

        while (this.isRunning()) {
            Error error = null;

            try {

                if (address == null || address.getHostName() == null
                        || address.getHostAddress() == null) {
                    this.setRunning(false);
                } else {

                        socket = new Socket();
                        socket.setReuseAddress(true);
                        // Both buffers are set to 262144 bytes, which is 256 KiB.
                        socket.setSendBufferSize(262144);
                        socket.setReceiveBufferSize(262144);
                        // Blocks until the connection is made or an exception is thrown. The
                        // address is passed as a host-address string together with the stored
                        // port.
                        socket.connect(new InetSocketAddress(address.getHostAddress(), port));
                        setRunning(false);
                }
            } catch (IOException e) {
                this.setRunning(false);
                // Every IOException, whether from the buffer settings or from connect(), is
                // reported as ConnectionTimeout.
                error = new Error(ErrorCode.ConnectionTimeout,"Connection problem","","");
            }

            // A task is posted only after running is cleared, and clearing it also ends the loop.
            if (!this.isRunning() && error != null){
                GattServiceHelper.getSingleThreadExecutor(TransportType.NetworkServiceDiscovery)
                        .execute(new FailedTask(this, error));
            } else if (!this.isRunning() && error == null)
                GattServiceHelper.getSingleThreadExecutor(TransportType.NetworkServiceDiscovery)
                        .execute(new ConnectedTask(this));
        }
    }

    public final Socket getSocket() {
        return socket;
    }

    public final void closeSocket() throws IOException {
        setRunning(false);
        // No socket yet (or no address): cancelling is enough
        if (socket != null) {
            socket.close();
        }
    }


}
