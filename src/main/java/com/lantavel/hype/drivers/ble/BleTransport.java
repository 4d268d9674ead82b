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
     * @param did             the driver's ID.
     * @param driverId          the ID of the driver used to create this object.
     * @param reliableChannel           the <code>Stream</code> for this channel. Cannot be <code>null</code>.
     * @param unreliableChannel         ignored; no unreliable channel is used.
     */
    public BleTransport(String did,
                      int driverId,
                      Channel reliableChannel,
                      Channel unreliableChannel) {
        // The unreliable channel is always replaced with null, so only the reliable channel
        // carries data.
        super(did, driverId, reliableChannel, null);
    }
}
