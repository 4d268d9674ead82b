/*
 * Keeps one process-wide monitor that receives Wi-Fi state, Wi-Fi Direct connection and
 * connectivity broadcasts through WifiP2pStateReceiver and turns each callback into tasks for two
 * listener lists. Socket listeners are notified on the network service discovery executor and
 * Wi-Fi Direct listeners on the Wi-Fi Direct executor, and every task copies its list before
 * iterating. registerMonitor passes a context to the inherited register, and the receiver then
 * calls back onStarted, onStopped, onFailed and onNetworkAvailable.
 */
package com.lantavel.hype.drivers.net;

import static com.lantavel.hype.drivers.GattServiceHelper.getScheduledExecutor;
import static com.lantavel.hype.drivers.GattServiceHelper.getSingleThreadExecutor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;

import com.lantavel.hype.TransportType;
import com.lantavel.hype.drivers.BluetoothCommons.BluetoothStateListener;
import com.lantavel.hype.drivers.ReceiverDriver;
import com.lantavel.hype.drivers.nsd.DiscoveryControl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Singleton that forwards Wi-Fi and connectivity state changes to the registered socket and
 * Wi-Fi Direct listeners
 */
public final class WifiP2pMonitor extends ReceiverDriver {
    private static WifiP2pMonitor instance;

    /**
     * Created on first use; every static method reaches the listener lists through this one
     * instance, so listeners added before registerMonitor are kept.
     */
    private static WifiP2pMonitor getInstance() {
        if (instance == null) {
            instance = new WifiP2pMonitor();
        }
        return instance;
    }

    private WifiP2pStateReceiver receiver;

    @Override
    final public BroadcastReceiver createReceiver() {
        // Reused on later calls, so one receiver serves the monitor; the static instance keeps the
        // monitor reachable for the receiver's weak reference.
        if (this.receiver == null) {
            this.receiver = new WifiP2pStateReceiver(this);
        }
        return this.receiver;
    }

    @Override
    final public IntentFilter createIntentFilter() {
        // These three actions are the ones WifiP2pStateReceiver.onReceive switches on; it ignores
        // any other action.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        return filter;
    }

    /**
     * Holds DiscoveryControl objects, read and copied by the Socket task classes.
     */
    private List socketListeners;

    final List getSocketListeners() {
        if (this.socketListeners == null) {
            this.socketListeners = new ArrayList();
        }
        return this.socketListeners;
    }

    /**
     * Holds BluetoothStateListener objects, read and copied by the Wi-Fi Direct task classes.
     */
    private List wifiDirectListeners;

    final List getWifiDirectListeners() {
        if (this.wifiDirectListeners == null) {
            this.wifiDirectListeners = new ArrayList();
        }
        return this.wifiDirectListeners;
    }

    public static void registerMonitor(Context context) {
        getInstance().register(context);
    }

    public static void addSocketListener(DiscoveryControl listener) {
        // contains uses equals, so registering the same listener twice leaves one entry, which is
        // notified once per event.
        if (!getInstance().getSocketListeners().contains(listener)) {
            getInstance().getSocketListeners().add(listener);
        }
    }

    /**
     * A listener that is not registered is ignored.
     */
    public static void removeSocketListener(DiscoveryControl listener) {
        getInstance().getSocketListeners().remove(listener);
    }

    public static void addWifiDirectListener(BluetoothStateListener listener) {
        if (!getInstance().getWifiDirectListeners().contains(listener)) {
            getInstance().getWifiDirectListeners().add(listener);
        }
    }

    public static void restartSocketListeners() {
        // Uses the same executor as the start, reset, pause and resume socket tasks.
        getSingleThreadExecutor(TransportType.NetworkServiceDiscovery).execute(new SocketRestartTask(getInstance()));
    }

    /**
     * Wi-Fi Direct work runs on executor 4 and socket work on executor 8. Each kind stays ordered
     * on its own executor, but the two kinds are not ordered relative to each other.
     */
    @Override
    public final void onStarted() {
        getSingleThreadExecutor(TransportType.WifiDirect).execute(new WifiDirectStartTask(this));
        getSingleThreadExecutor(TransportType.NetworkServiceDiscovery).execute(new SocketStartTask(this));
    }

    /**
     * The Wi-Fi Direct reset waits 2 seconds before it is queued on executor 4. The socket reset
     * is queued right away.
     */
    @Override
    public final void onStopped() {
        // Wi-Fi Direct listeners get onSocketPaused through DelayedWifiDirectResetTask and
        // WifiDirectResetTask, while socket listeners get onUnavailable.
        getScheduledExecutor(TransportType.WifiDirect).schedule(new DelayedWifiDirectResetTask(this), 2L, TimeUnit.SECONDS);
        getSingleThreadExecutor(TransportType.NetworkServiceDiscovery).execute(new SocketResetTask(this));
    }

    @Override
    public final void onFailed() {
        // Only socket listeners are paused here; Wi-Fi Direct listeners get no callback for a
        // failure.
        getSingleThreadExecutor(TransportType.NetworkServiceDiscovery).execute(new SocketPauseTask(this));
    }

    @Override
    public final void onNetworkAvailable() {
        getSingleThreadExecutor(TransportType.NetworkServiceDiscovery).execute(new SocketResumeTask(this));
        // When a network comes up, socket listeners resume while Wi-Fi Direct listeners are
        // paused, each on its own executor.
        getSingleThreadExecutor(TransportType.WifiDirect).execute(new WifiDirectPauseTask(this));
    }
}
