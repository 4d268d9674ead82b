/*
 * Handles one broadcast off the broadcast thread: the receiver wraps each intent in this task and
 * submits it to an executor, and run() picks the work by the action string. Connection changes go
 * to the receiver's group handling, this-device changes to the device listener, Wi-Fi network
 * changes to the network listener, and P2P becoming enabled moves the receiver to Running. The
 * task reads and writes the receiver's package-private fields (thisDevice, networkState, ssid,
 * wifiManager, state) directly, so those fields are state shared between the two classes.
 */
package com.lantavel.hype.drivers.wifi;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import com.lantavel.hype.State;

/**
 * Handles one broadcast on the receiver's executor, choosing the work by the action string.
 */
final class IntentTask implements Runnable {
    private String action;
    private Intent intent;
    private WifiDirectReceiver receiver;

    IntentTask(WifiDirectReceiver receiver, String action, Intent intent) {
        this.receiver = receiver;
        this.action = action;
        this.intent = intent;
    }

    @Override
    public final void run() {
        switch(action) {
            case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:
                receiver.handleConnectionChanged(intent);
                break;
            case WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION:
                DeviceListener deviceListener = receiver.getDeviceListener();
                if (deviceListener != null) {
                    WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                    deviceListener.onThisDeviceChanged(device);
                    // thisDevice is recorded once, from the first report, and only when a device
                    // listener is set; until then handleConnectionChanged ignores every connection
                    // broadcast.
                    if (receiver.thisDevice == null) {
                        receiver.thisDevice = device;
                    }
                }
                break;
            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                NetworkEventListener networkListener = receiver.networkListener == null ? null : (NetworkEventListener)receiver.networkListener.get();
                // Only CONNECTED and DISCONNECTED are passed on; states such as CONNECTING leave
                // networkState untouched, so a following CONNECTED still counts as a change.
                if (networkListener == null || networkInfo.getState() != NetworkInfo.State.CONNECTED && networkInfo.getState() != NetworkInfo.State.DISCONNECTED) {
                    break;
                }

                // ignore repeated reports of the same state
                if (receiver.networkState == networkInfo.getState()) {
                    break;
                }

                receiver.networkState = networkInfo.getState();
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    if (receiver.wifiManager == null) {
                        receiver.wifiManager = (WifiManager)receiver.context.getApplicationContext()
                                .getSystemService(Context.WIFI_SERVICE);
                    }

                    // The SSID is cached on the receiver so the later disconnect can report which
                    // network was left; surrounding quotes are stripped, e.g. "lab" in quotes
                    // becomes lab.
                    receiver.ssid = receiver.wifiManager.getConnectionInfo().getSSID().replace("\"", "");
                    networkListener.onNetworkConnected(networkInfo, receiver.ssid);
                    break;
                }

                if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                    // The disconnect reports the SSID saved at connect time and then clears it; it
                    // is null if a DISCONNECTED arrives with no CONNECTED before it.
                    networkListener.onNetworkDisconnected(networkInfo, receiver.ssid);
                    receiver.ssid = null;
                }
                break;
            case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION:
            // These actions need no work here, and the receiver's intent filter does not register
            // them.
            case WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION:
                break;
            case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION:
                // -1 is the fallback for a missing extra; only the enabled state, while not
                // already Running, calls onStarted, which is how a receiver left in Starting by
                // start() reaches Running.
                int p2pState = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                if (p2pState == WifiP2pManager.WIFI_P2P_STATE_ENABLED && receiver.state != State.Running) {
                    receiver.onStarted();
                }
        }

    }
}
