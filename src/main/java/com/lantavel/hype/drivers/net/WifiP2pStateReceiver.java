/*
 * Turns the three broadcasts the monitor registers for into driver callbacks, and the driver then
 * queues the matching listener tasks. The driver is held weakly and looked up again on each
 * broadcast. One WifiStateHelper is created from the context of the first broadcast that needs it
 * and is reused for the Wi-Fi enabled and network checks.
 */
package com.lantavel.hype.drivers.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

import com.lantavel.hype.drivers.AdapterBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Listener for Wifi/Data network interface state change broadcasts
 */
public final class WifiP2pStateReceiver extends BroadcastReceiver {
    /**
     * Raw WeakReference, cast back to AdapterBase in getDriver, so the receiver does not keep the
     * driver alive.
     */
    private WeakReference driverRef;

    /**
     * Returns null when the driver has been garbage collected.
     */
    private AdapterBase getDriver() {
        if (this.driverRef == null) {
            return null;
        }
        return (AdapterBase) this.driverRef.get();
    }

    private WifiStateHelper wifiHelper;

    /**
     * Constructor. Driver is a weak reference
     */
    public WifiP2pStateReceiver(AdapterBase driver) {
        this.driverRef = new WeakReference(driver);
    }

    /**
     * Does nothing when the driver has been collected. Wi-Fi on/off maps to start/stop,
     * connectivity changes map to failed/network available, and P2P connection changes report
     * once per connected client.
     */
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AdapterBase driver = getDriver();
        if (driver != null) {
            switch (action) {
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    // Built from the context of the first broadcast that needs it and kept for
                    // later broadcasts, connectivity ones included.
                    if (this.wifiHelper == null) {
                        this.wifiHelper = new WifiStateHelper(context);
                    }
                    // Reads the current state from WifiManager instead of from the intent, so
                    // every Wi-Fi state broadcast yields exactly one onStarted or onStopped.
                    if (this.wifiHelper.isWifiEnabled()) {
                        driver.onStarted();
                        return;
                    }
                    driver.onStopped();
                    return;
                case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                    WifiP2pGroup p2pGroup = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
                    if (p2pGroup == null || p2pGroup.getOwner() == null || p2pGroup.getOwner().deviceAddress == null || networkInfo == null) {
                        // Group or network details are missing
                        return;
                    } else if (networkInfo.isConnected()) {
                        // When the group is connected, the client list is copied and onFailed is
                        // called once per entry, each call queuing its own socket pause: two
                        // clients give two pauses, and none give none. Which clients they are is
                        // not used.
                        ArrayList devices = new ArrayList(p2pGroup.getClientList());
                        for (int i = 0; i < devices.size(); i++) {
                            driver.onFailed();
                        }
                        return;
                    } else {
                        // A Wi-Fi Direct network that is not connected produces no callback.
                        return;
                    }
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    if (this.wifiHelper == null) {
                        this.wifiHelper = new WifiStateHelper(context);
                    }
                    // An available network resumes the sockets (onNetworkAvailable), and an
                    // unavailable one pauses them (onFailed).
                    if (this.wifiHelper.isNetworkAvailable()) {
                        driver.onNetworkAvailable();
                        return;
                    }
                    driver.onFailed();
                    return;
                default:
                    // Actions outside the monitor's filter land here and are ignored.
                    return;
            }
        }
    }
}
