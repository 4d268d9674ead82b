package com.lantavel.hype.drivers.wifi;

import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;

import com.lantavel.hype.State;

/**
 * Handles one broadcast on the driver's executor, choosing the work by the action string.
 */
final class IntentTask implements Runnable {
    private String action;
    private Intent intent;
    private WifiDirectReceiver driver;

    IntentTask(WifiDirectReceiver driver, String action, Intent intent) {
        this.driver = driver;
        this.action = action;
        this.intent = intent;
    }

    @Override
    public final void run() {
        switch(action) {
            case "android.net.wifi.p2p.CONNECTION_STATE_CHANGE":
                driver.handleConnectionChanged(intent);
                break;
            case "android.net.wifi.p2p.THIS_DEVICE_CHANGED":
                DeviceListener deviceListener = driver.getDeviceListener();
                if (deviceListener != null) {
                    WifiP2pDevice device = (WifiP2pDevice)intent.getParcelableExtra("wifiP2pDevice");
                    deviceListener.onThisDeviceChanged(device);
                    // Only the first reported device is kept as thisDevice, and only while a
                    // device listener exists. Later changes reach the listener but do not replace
                    // it.
                    if (driver.thisDevice == null) {
                        driver.thisDevice = device;
                    }
                }
                break;
            case "android.net.wifi.STATE_CHANGE":
                NetworkInfo networkInfo = (NetworkInfo)intent.getParcelableExtra("networkInfo");
                NetworkEventListener networkListener = driver.networkListener == null ? null : (NetworkEventListener)driver.networkListener.get();
                // Only CONNECTED and DISCONNECTED are acted on. Intermediate states neither notify
                // nor update networkState.
                if (networkListener == null || networkInfo.getState() != NetworkInfo.State.CONNECTED && networkInfo.getState() != NetworkInfo.State.DISCONNECTED) {
                    break;
                }

                // ignore repeated reports of the same state
                if (driver.networkState == networkInfo.getState()) {
                    break;
                }

                driver.networkState = networkInfo.getState();
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    if (driver.wifiManager == null) {
                        // The WifiManager is taken from the application context on first need and
                        // then reused.
                        driver.wifiManager = (WifiManager)driver.context.getApplicationContext().getSystemService("wifi");
                    }

                    // Android wraps UTF-8 SSIDs in quotes, so "\"home\"" is reported as "home".
                    driver.ssid = driver.wifiManager.getConnectionInfo().getSSID().replace("\"", "");
                    networkListener.onNetworkConnected(networkInfo, driver.ssid);
                    break;
                }

                if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                    // The disconnect callback gets the SSID recorded at connect time, or null if
                    // none was recorded. It is then cleared.
                    networkListener.onNetworkDisconnected(networkInfo, driver.ssid);
                    driver.ssid = null;
                }
                break;
            case "android.net.wifi.p2p.PEERS_CHANGED":
            case "android.net.wifi.p2p.DISCOVERY_STATE_CHANGE":
                break;
            case "android.net.wifi.p2p.STATE_CHANGED":
                // The default is -1 when the extra is missing, which never matches the enabled
                // state.
                int p2pState = intent.getIntExtra("wifi_p2p_state", -1);
                // 2 is WifiP2pManager.WIFI_P2P_STATE_ENABLED
                if (p2pState == 2 && driver.state != State.Running) {
                    driver.onStarted();
                }
        }

    }
}
