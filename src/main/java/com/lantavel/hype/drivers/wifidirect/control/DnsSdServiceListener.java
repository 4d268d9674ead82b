/*
 * Receives DNS-SD service responses and is registered together with the TXT record listener. It
 * compares the lowercased service type with NsdConfig.getServiceType(). Both branches end without
 * touching the driver or its callback, so in this package onDeviceFound is reached only through
 * DnsSdTxtRecordListener.
 */
package com.lantavel.hype.drivers.wifidirect.control;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;
import com.lantavel.hype.drivers.net.NsdConfig;

final class DnsSdServiceListener implements WifiP2pManager.DnsSdServiceResponseListener {

    private WifiDirectDiscovery driver;

    DnsSdServiceListener(WifiDirectDiscovery driver) {
        this.driver = driver;
    }

    public final void onDnsSdServiceAvailable(String instanceName, String serviceType, WifiP2pDevice device) {
        LogLevel level = LogLevel.LevelInfo;
        Object detail = null;
        LogLayer layer = LogLayer.LayerDrivers;
        (new StringBuilder("instanceName ")).append(instanceName).append(" serviceType ").append(serviceType);
        // This is a substring test on the lowercased type, so the configured type only matches if
        // it is itself lowercase.
        if (!serviceType.toLowerCase().contains(NsdConfig.getServiceType())) {
            level = LogLevel.LevelInfo;
            detail = null;
            layer = LogLayer.LayerDrivers;
        } else {
            level = LogLevel.LevelInfo;
            detail = null;
            layer = LogLayer.LayerDrivers;
        }

    }

}
