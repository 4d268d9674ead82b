package com.lantavel.hype.drivers.bluetooth;

import com.lantavel.hype.drivers.Channel;
import com.lantavel.hype.drivers.Commons.AbstractTransport;

/**
 * Stream-only transport: the datagram channel is always discarded, so only the stream carries
 * data.
 */
public final class BluetoothTransport extends AbstractTransport {
    public BluetoothTransport(final String deviceId,
                               int transportType,
                               Channel channel,
                               Channel datagramChannel) {
        // The datagram channel argument is dropped, and null is passed in its place.
        super(deviceId, transportType, channel, null);
    }
}
