/*
 * Receives TXT records on the platform callback thread. Records for the configured service type
 * with exactly six entries become TxtRecordTask work on the driver's executor. Records of another
 * type, or of any other size, are dropped here without any callback.
 */
package com.lantavel.hype.drivers.wifidirect.control;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;
import com.lantavel.hype.drivers.GattServiceHelper;
import com.lantavel.hype.drivers.net.NsdConfig;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Filters TXT records to this service type and forwards complete ones to the single-thread
 * executor for threadId.
 */
final class DnsSdTxtRecordListener implements WifiP2pManager.DnsSdTxtRecordListener {

    /**
     * TxtRecordTask reaches the driver's callback through this field.
     */
    final WifiDirectDiscovery driver;

    DnsSdTxtRecordListener(WifiDirectDiscovery driver) {
        this.driver = driver;
    }

    public final void onDnsSdTxtRecordAvailable(String fullDomainName, Map txtRecord, WifiP2pDevice device) {
        Object detail = null;
        LogLevel level = LogLevel.LevelInfo;
        LogLayer layer = LogLayer.LayerDrivers;
        (new StringBuilder("FullDomainName: ")).append(fullDomainName);
        // A null device or address only skips the address text here. A null device still passes on
        // to TxtRecordTask.
        if (device != null && device.deviceAddress != null) {
            level = LogLevel.LevelInfo;
            layer = LogLayer.LayerDrivers;
            (new StringBuilder("Mac address: ")).append(device.deviceAddress);
        }

        // fullDomainName is lowercased before the substring test, so a peer's letter case does not
        // matter. The configured type is compared exactly as returned.
        if (!fullDomainName.toLowerCase().contains(NsdConfig.getServiceType())) {
            level = LogLevel.LevelInfo;
            layer = LogLayer.LayerDrivers;
        } else {
            level = LogLevel.LevelInfo;
            layer = LogLayer.LayerDrivers;
            Iterator iterator = txtRecord.entrySet().iterator();

            // Values are cast to String, which matches the Map<String, String> the platform passes
            // to this callback.
            while(iterator.hasNext()) {
                Entry entry = (Entry)iterator.next();
                level = LogLevel.LevelInfo;
                layer = LogLayer.LayerDrivers;
                (new StringBuilder("Announcement key: ")).append((String)entry.getKey()).append(", Value: ").append((String)entry.getValue());
            }

            // A complete announcement carries exactly six TXT entries.
            if (txtRecord.size() != 6) {
                // Records of any other size end here and reach no callback.
                String.format("Announcement size = %d", txtRecord.size());
            } else {
                // Only the size is checked, not which keys are present. For example, a record with
                // ID, PS, IK, iCTP, AS and XX passes, and TxtRecordTask then gets null for BS.
                GattServiceHelper.getSingleThreadExecutor(this.driver.threadId).execute(new TxtRecordTask(this, device, txtRecord));
            }
        }

    }
}
