package com.lantavel.hype.drivers.wifidirect.service;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;

/**
 * Callbacks come from the executor for threadId or from the receiver's group events.
 * onGroupFailed means the group could not be created; onGroupStopped means the manager has
 * stopped and its group is gone.
 */
public interface GroupManagerListener {
    void onGroupChanged(WifiP2pGroup group, WifiP2pInfo info);

    void onGroupFailed();

    void onGroupStopped();

    void onDeviceConnected(WifiP2pDevice device);

    void onDeviceDisconnected(WifiP2pDevice device);
}
