package com.lantavel.hype.drivers.net;

import com.lantavel.hype.drivers.Commons.ChannelBase;
import com.lantavel.hype.drivers.InputStream;
import com.lantavel.hype.drivers.OutputStream;

/**
 * Channel over socket streams. It passes the identifier, transport type and both streams
 * unchanged, with the base flag fixed to true.
 */
public final class SocketStreamChannel extends ChannelBase {
    public SocketStreamChannel(String identifier, int transportType, InputStream inputStream, OutputStream outputStream) {
        // Only forwards; the channel adds no state of its own.
        super(identifier, transportType, inputStream, outputStream, true);
    }
}
