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
     * @param connectionID the connection ID.
     * @param driverId     The DID of the driver used to create this object.
     * @param connector  The <code>Connector</code> that created this <code>Connection</code>.
     * @param provider The <code>Transport</code> of this <code>Connection</code>.
     */

    public BleConnection(String connectionID, int driverId, Connector connector, Transport provider) {
        // All behaviour comes from the base provider; this type only ties the connection to the
        // BLE driver.
        super(connectionID, driverId, connector, provider);
    }
}
