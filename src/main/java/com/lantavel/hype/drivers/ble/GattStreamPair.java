package com.lantavel.hype.drivers.ble;

import com.lantavel.hype.drivers.Commons.ChannelBase;
import com.lantavel.hype.drivers.InputStream;
import com.lantavel.hype.drivers.OutputStream;

/**
 * Channel over one GATT link's input and output streams, on either side of the link; passes true
 * as the final base-class flag.
 */
final class GattStreamPair extends ChannelBase {

    /**
     * Input and output are passed on as given; the final flag to the base is always true.
     */
    public GattStreamPair(String identifier, int transportType, InputStream input, OutputStream output) {
        super(identifier, transportType, input, output, true);
    }
}
