/*
 * Callbacks for Wi-Fi network connect and disconnect, each given the network state and name.
 */
package com.lantavel.hype.drivers.wifi;

import android.net.NetworkInfo;

public interface NetworkEventListener {
    void onNetworkConnected(NetworkInfo networkInfo, String ssid);

    void onNetworkDisconnected(NetworkInfo networkInfo, String ssid);
}
