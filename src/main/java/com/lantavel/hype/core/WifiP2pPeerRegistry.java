/*
 * Keeps one process-wide registry holding the current Wi-Fi Direct receiver, so callers can ask
 * about peers without holding the receiver themselves.
 */
package com.lantavel.hype.core;

import com.lantavel.hype.drivers.wifi.WifiDirectReceiver;

public class WifiP2pPeerRegistry {
    private static WifiP2pPeerRegistry instance;
    private WifiDirectReceiver receiver;

    public static WifiP2pPeerRegistry getInstance() {
        if (WifiP2pPeerRegistry.instance == null)
            WifiP2pPeerRegistry.instance = new WifiP2pPeerRegistry();
        return WifiP2pPeerRegistry.instance;
    }

    /**
     * Returns false until a receiver has been set; after that, its peer status decides.
     */
    public boolean hasPeers() {
        if (receiver == null)
            return false;
        return receiver.hasPeers();
    }

    /**
     * Passing null makes hasPeers report false again.
     */
    public void setReceiver(WifiDirectReceiver receiver) {
        this.receiver = receiver;
    }
}
