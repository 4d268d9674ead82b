/*
 * Builds a WifiNetwork from one six-entry TXT record and its sending device on the driver's
 * executor, and reports it through onDeviceFound on the driver's callback.
 */
package com.lantavel.hype.drivers.wifidirect.control;

import android.net.wifi.p2p.WifiP2pDevice;

import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;
import com.lantavel.hype.drivers.wifi.WifiNetwork;

import java.util.Map;

final class TxtRecordTask implements Runnable {

    private DnsSdTxtRecordListener listener;

    private WifiP2pDevice device;

    private Map txtRecord;

    TxtRecordTask(DnsSdTxtRecordListener listener, WifiP2pDevice device, Map txtRecord) {
        this.listener = listener;
        this.device = device;
        this.txtRecord = txtRecord;
    }

    @Override
    public final void run() {
        // The six keys are read as named and passed in this order. Map.get yields null for a key
        // the record lacks, so that argument is null.
        WifiNetwork network = new WifiNetwork(this.device, (String)this.txtRecord.get("ID"), (String)this.txtRecord.get("PS"), (String)this.txtRecord.get("IK"), (String)this.txtRecord.get("iCTP"), (String)this.txtRecord.get("AS"), (String)this.txtRecord.get("BS"));
        // Nothing is reported when the built network has no device.
        if (network.getDevice() != null) {
            LogLevel level = LogLevel.LevelInfo;
            Object detail = null;
            LogLayer layer = LogLayer.LayerDrivers;
            StringBuilder message = (new StringBuilder("WFDDeviceNetwork with mac address : ")).append(network.getDevice().deviceAddress);
            message.append("...thread id = ").append(Thread.currentThread().getId());

            // No deduplication happens here, so the same peer is reported again for every matching
            // record received.
            this.listener.driver.getListener().onDeviceFound(network);
        }

    }
}
