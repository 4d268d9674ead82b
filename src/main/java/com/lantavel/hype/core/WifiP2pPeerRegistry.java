package com.lantavel.hype.core;

import com.lantavel.hype.drivers.wifi.WifiDirectReceiver;

public class WifiP2pPeerRegistry {
    private static WifiP2pPeerRegistry instance;
    private WifiDirectReceiver driver;

    /**
     * Creates one shared registry on the first call and returns that same instance afterwards.
     */
    public static WifiP2pPeerRegistry getInstance() {
        if (WifiP2pPeerRegistry.instance == null)
            WifiP2pPeerRegistry.instance = new WifiP2pPeerRegistry();
        return WifiP2pPeerRegistry.instance;
    }

    /**
     * Returns false until a driver has been set; after that, the driver's peer status decides.
     */
    public boolean hasPeers() {
        if (driver == null)
            return false;
        return driver.hasPeers();
    }

    public void setDriver(WifiDirectReceiver driver) {
        this.driver = driver;
    }
}
