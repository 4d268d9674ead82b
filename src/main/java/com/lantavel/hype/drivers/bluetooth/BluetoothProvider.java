/*
 * Pairs a connector with the transport built over its link; BluetoothBrowser.connected creates one
 * for each connected device.
 */
package com.lantavel.hype.drivers.bluetooth;

import com.lantavel.hype.drivers.Commons.BaseProvider;
import com.lantavel.hype.drivers.Connector;
import com.lantavel.hype.drivers.Transport;

public final class BluetoothProvider extends BaseProvider {

    public BluetoothProvider(final String deviceId,
                                    int transportType,
                                    Connector channelConnector,
                                    Transport transport) {
        super(deviceId, transportType, channelConnector, transport);
    }
}
