/*
 * Builds the advertising settings and payload on the owner, then starts BLE advertising with the
 * owner's shared callback. It runs on the main looper through scheduleAdvertise. The announcement
 * flag chooses between two payloads: one with the profile's service UUID and its service data, and
 * a smaller one with the service UUID alone, used for retries after a too-large failure.
 */
package com.lantavel.hype.drivers.ble;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.os.ParcelUuid;

import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;

final class AdvertiseStartRunnable implements Runnable {
    private BleAdvertiser owner;
    private boolean announcement;
    
    AdvertiseStartRunnable(BleAdvertiser owner, boolean announcement) {
        this.owner = owner;
        this.announcement = announcement;
    }
    
    @Override
    public final void run() {
        LogLevel logLevel = LogLevel.LevelInfo;
        Object placeholder = null;
        LogLayer logLayer = LogLayer.LayerDrivers;
        StringBuilder message = new StringBuilder("Start advertise announcement = ");
        message.append(this.announcement);
        // Settings are built once and kept on the owner, so every later start and retry reuses
        // them. A zero timeout keeps advertising running until it is stopped, and connectable lets
        // centrals connect to the GATT server.
        if (this.owner.settings == null) {
            this.owner.settings = (new AdvertiseSettings.Builder())
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                    .setTimeout(0).setConnectable(true).build();
        }

        // Announcements also carry the profile's service data.
        if (this.announcement) {
            ParcelUuid serviceUuid = ParcelUuid.fromString(this.owner.profile.getService().getUuid().toString());
            ParcelUuid serviceData = ParcelUuid.fromString(GattProfile.getServiceDataUuid());
            // Device name and TX power are left out, which keeps the payload smaller.
            this.owner.advertiseData = (new AdvertiseData.Builder()).setIncludeDeviceName(false).setIncludeTxPowerLevel(false).addServiceUuid(serviceUuid).addServiceData(serviceData, GattProfile.getServiceData()).build();
        } else {
            ParcelUuid serviceUuid = ParcelUuid.fromString(this.owner.profile.getService().getUuid().toString());
            this.owner.advertiseData = (new AdvertiseData.Builder()).setIncludeDeviceName(false).setIncludeTxPowerLevel(false).addServiceUuid(serviceUuid).build();
        }

        // getAdvertiser() gives the advertiser cached when startDriver found it, so it is not null
        // here; a later adapter change does not clear it.
        this.owner.getAdvertiser().startAdvertising(this.owner.settings, this.owner.advertiseData, this.owner.getCallback());
    }
}
