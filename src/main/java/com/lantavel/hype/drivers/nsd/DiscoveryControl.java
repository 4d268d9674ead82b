/*
 * Lets a WifiP2p socket listener also be asked to restart its service discovery.
 */
package com.lantavel.hype.drivers.nsd;

import com.lantavel.hype.drivers.net.WifiP2pSocketListener;

public interface DiscoveryControl extends WifiP2pSocketListener {

    void requestRestart();

}
