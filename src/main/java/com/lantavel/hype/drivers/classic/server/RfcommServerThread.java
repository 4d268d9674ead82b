/*
 * Runs a Bluetooth Classic RFCOMM server on its own thread. It opens an insecure listening socket,
 * then accepts connections in a loop until it is shut down or accept fails. Each outcome (started,
 * failed to start, accepted socket, error, stopped) reaches the listener through a small runnable
 * on the BluetoothClassic single-thread executor. The running flag is the state shared by the loop
 * and shutdown(): clearing it before the socket closes marks the resulting accept failure as a
 * stop rather than an error.
 */
package com.lantavel.hype.drivers.classic.server;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;
import com.lantavel.hype.TransportType;
import com.lantavel.hype.drivers.GattServiceHelper;
import com.lantavel.hype.drivers.bluetooth.BluetoothUuids;

import java.io.IOException;
import java.lang.ref.WeakReference;

public final class RfcommServerThread extends Thread {

    /**
     * Written by shutdown from another thread and read by the loop; volatile plus the synchronized
     * accessors let each side see the other's change.
     */
    private volatile boolean running;
    private BluetoothAdapter adapter;
    private BluetoothServerSocket serverSocket;
    private Context context;
    /**
     * Held weakly, so this thread does not keep the listener alive; the runnables dereference it
     * when they run.
     */
    WeakReference listener;
    
    public RfcommServerThread(BluetoothAdapter adapter, RfcommServerListener listener, Context context) {
        this.adapter = adapter;
        this.listener = new WeakReference(listener);
        this.context = context;
        this.running = false;
    }
    
    public final synchronized boolean isRunning() {
        return this.running;
    }
    
    private synchronized void setRunning(boolean running) {
        this.running = running;
    }
    
    /**
     * Lazily opens the insecure RFCOMM listening socket named after the app label. On IOException
     * it posts a start failure and returns null; run() then ends before reporting a start.
     */
    final BluetoothServerSocket getServerSocket() {
        if (this.serverSocket == null) {
            try {
                this.serverSocket = this.adapter.listenUsingInsecureRfcommWithServiceRecord((String) this.context.getApplicationInfo().loadLabel(this.context.getPackageManager()), BluetoothUuids.SERVICE_UUID);
            } catch (IOException e) {
                Error error = new Error(ErrorCode.AdapterUnauthorized, "Could not advertise.", "Impossible add service", "");
                GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothClassic).execute(new ServerFailureRunnable(this, error));
            }
        }
        return this.serverSocket;
    }
    
    public final void shutdown() {
        LogLevel logLevel = LogLevel.LevelInfo;
        Object placeholder = null;
        LogLayer logLayer = LogLayer.LayerDrivers;
        Object[] logArgs = new Object[]{GattServiceHelper.currentThreadId()};
        // The flag is cleared before the close, so the accept blocked in run() fails with running
        // already false and is reported as a stop. A close failure is rethrown unchecked.
        this.setRunning(false);
        try {
            this.getServerSocket().close();
        } catch (IOException e) {
            throw new RuntimeException("Error closing server", e);
        }
    }
    
    // Accepts connections until stopped or until the server socket fails.
    @Override
    public final void run() {
        // The listening socket is opened first; if it cannot be, its failure is posted instead of
        // a start
        if (this.getServerSocket() == null) {
            return;
        }

        // Set before the start is posted, so a shutdown() made in reaction to onServerStarted
        // cannot be overwritten by this line.
        this.setRunning(true);
        GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothClassic).execute(new ServerStartRunnable(this));

        while (true) {
            Error error;
            if (this.isRunning()) {
                LogLevel logLevel = LogLevel.LevelInfo;
                Object placeholder = null;
                LogLayer logLayer = LogLayer.LayerDrivers;
                Object[] logArgs = new Object[]{GattServiceHelper.currentThreadId()};
                error = null;

                try {
                    // accept() blocks until a client connects or the socket is closed. Each socket
                    // is handed to the executor so the loop can accept again at once.
                    BluetoothSocket socket = this.getServerSocket().accept();
                    if (socket != null) {
                        GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothClassic).execute(new ServerConnectionRunnable(this, socket));
                    }
                } catch (IOException e) {
                    LogLevel failureLogLevel = LogLevel.LevelInfo;
                    Object failurePlaceholder = null;
                    LogLayer failureLogLayer = LogLayer.LayerDrivers;
                    Object[] failureLogArgs = new Object[]{GattServiceHelper.currentThreadId(), e.getMessage()};
                    // Only a failure while still running counts as an error; after shutdown() the
                    // flag is already false and error stays null.
                    if (this.isRunning()) {
                        error = new Error(ErrorCode.StreamNotOpen, "Problem with stream", "", "");
                    }

                    // Either way the loop ends, because with running false the next pass breaks
                    // out.
                    this.setRunning(false);
                }

                if (!this.isRunning()) {
                    logLevel = LogLevel.LevelInfo;
                    placeholder = null;
                    logLayer = LogLayer.LayerDrivers;
                    logArgs = new Object[]{GattServiceHelper.currentThreadId()};
                    // Example: accept fails while running, error is set, ServerErrorRunnable is
                    // posted, and continue reaches the break because running is false.
                    if (error != null) {
                        GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothClassic).execute(new ServerErrorRunnable(this, error));
                        continue;
                    }

                    // A stop with no error (a shutdown) is reported to the listener through
                    // onServerStopped.
                    GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothClassic).execute(new ServerStoppedRunnable(this));
                }
                continue;
            }
            break;
        }

    }
}
