package com.lantavel.hype.drivers.ble;

import com.lantavel.hype.drivers.Channel;
import com.lantavel.hype.drivers.Commons.AbstractTransport;

/**
 * BLE transport that only uses a reliable channel.
 */

final class BleTransport
extends AbstractTransport {

    /**
     * Constructor.
     *
     * @param identifier      the transport's identifier, the connector's.
     * @param transportType   the transport type.
     * @param reliableChannel           the <code>Stream</code> for this channel. Cannot be <code>null</code>.
     * @param unreliableChannel         ignored; no unreliable channel is used.
     */
    public BleTransport(String identifier,
                      int transportType,
                      Channel reliableChannel,
                      Channel unreliableChannel) {
        // The unreliable channel is always replaced with null, so only the reliable channel
        // carries data.
        super(identifier, transportType, reliableChannel, null);
    }
}
