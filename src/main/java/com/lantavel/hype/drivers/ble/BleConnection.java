package com.lantavel.hype.drivers.ble;

import com.lantavel.hype.drivers.Commons.BaseProvider;
import com.lantavel.hype.drivers.Connector;
import com.lantavel.hype.drivers.Transport;

/**
 * BLE connection.
 */

final class BleConnection extends BaseProvider {

    /**
     * Constructor.
     *
     * @param identifier    the connection's identifier, the connector's.
     * @param transportType the transport type.
     * @param connector  The <code>Connector</code> that created this <code>Connection</code>.
     * @param transport The <code>Transport</code> of this <code>Connection</code>.
     */

    public BleConnection(String identifier, int transportType, Connector connector, Transport transport) {
        // All behaviour comes from the base provider; this type only ties the connection to the
        // BLE driver.
        super(identifier, transportType, connector, transport);
    }
}
