package com.lantavel.hype.drivers.nsd;

import com.lantavel.hype.drivers.Channel;
import com.lantavel.hype.drivers.Commons.AbstractTransport;

/**
 * Only talkChannel reaches AbstractTransport, so any value may be passed for dataChannel.
 */
public final class NsdTransport extends AbstractTransport {

    // Constructor; the data channel is not passed on
    public NsdTransport(String machineId, int uid, Channel talkChannel, Channel dataChannel) {
        super(machineId, uid, talkChannel, null);
    }

}
