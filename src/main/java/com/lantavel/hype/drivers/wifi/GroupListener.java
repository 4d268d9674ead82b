/*
 * Callbacks the receiver sends when a Wi-Fi Direct group forms or dissolves, and when a client
 * joins or leaves it.
 */
package com.lantavel.hype.drivers.wifi;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;

public interface GroupListener {
    void onGroupFormed(WifiP2pGroup group, WifiP2pInfo info);

    void onGroupDissolved();

    void onPeerFound(WifiP2pDevice device);

    void onPeerLost(WifiP2pDevice device);
}
