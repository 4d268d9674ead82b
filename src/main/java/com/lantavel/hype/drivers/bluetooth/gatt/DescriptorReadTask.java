package com.lantavel.hype.drivers.bluetooth.gatt;

import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;

/**
 * Does nothing beyond building log values. Descriptor reads never reach the listener.
 */
final class DescriptorReadTask implements Runnable {
    private GattServerCallback callback;

    DescriptorReadTask(GattServerCallback gattServerCallback) {
        this.callback = gattServerCallback;
    }

    @Override
    public final void run() {
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
    }
}
