package com.lantavel.hype.drivers.ble;

import android.bluetooth.BluetoothDevice;

import com.lantavel.hype.Error;
import com.lantavel.hype.drivers.Commons.ConnectorDriver;
import com.lantavel.hype.drivers.Connector;
import com.lantavel.hype.drivers.bluetooth.gatt.GattServerDriver;

/**
 * Connector for a device that has connected to this GATT server, as on the accepting side. The
 * device has already written the control descriptor, so connecting only reports it connected.
 */
final class GattConnector extends ConnectorDriver {

    // The GATT server the device is connected to.
    private GattServerDriver server;
    // The connected device.
    private BluetoothDevice device;

    /**
     * The profile is not kept: the server already holds the service the device uses.
     */
    public GattConnector(String identifier, int transportType, GattServerDriver server, BluetoothDevice device, GattProfile profile) {
        super(identifier, transportType);
        this.server = server;
        this.device = device;
    }

    public final BluetoothDevice getDevice() {
        return this.device;
    }

    @Override
    public final void doConnect() {
        // No handshake is done here; connecting reports success at once.
        super.connected(this);
    }

    /**
     * Clears the device's enabled flag, which tells the client to drop the link, then reports
     * disconnected and invalidates the connector, so the advertiser drops the device's provider
     * and a later subscription links it anew.
     */
    @Override
    public final void doDisconnect() {
        // The client is told before the delegates hear of the disconnect.
        this.server.forwardDisconnected(this.device);
        super.disconnected(this, null);
        // A null error marks this as a requested disconnect rather than a failure.
        this.getInvalidationDelegate().onInvalidated(this, null);
    }

    /**
     * Delegates are told once only, and only if the connector was not already Disconnected.
     */
    @Override
    public final void onError(Error error) {
        if (this.getState() != Connector.State.Disconnected) {
            super.disconnected(this, error);
            this.getInvalidationDelegate().onInvalidated(this, error);
        }
    }
}
