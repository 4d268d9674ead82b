package com.lantavel.hype.drivers.nsd;

import com.lantavel.hype.drivers.Channel;
import com.lantavel.hype.drivers.Commons.AbstractTransport;

/**
 * Only reliableChannel reaches AbstractTransport, so any value may be passed for
 * unreliableChannel.
 */
public final class NsdTransport extends AbstractTransport {

    // Constructor; the unreliable channel is not passed on
    public NsdTransport(String identifier, int transportType, Channel reliableChannel, Channel unreliableChannel) {
        // Identifier and transport type pass through unchanged; only the fourth argument is
        // replaced by null.
        super(identifier, transportType, reliableChannel, null);
    }

}
