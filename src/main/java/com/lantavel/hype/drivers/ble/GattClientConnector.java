package com.lantavel.hype.drivers.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.drivers.Commons.ConnectorDriver;
import com.lantavel.hype.drivers.Connector;
import com.lantavel.hype.drivers.GattServiceHelper;
import com.lantavel.hype.drivers.ble.gatt.GattClient;
import com.lantavel.hype.drivers.ble.gatt.GattEventListener;

/**
 * Outgoing connector for a found device. Its GattClient connects, discovers the profile's service
 * and subscribes to the control characteristic; that subscription is the handshake the server
 * waits for, so once it is written the connector is connected.
 */
final class GattClientConnector extends ConnectorDriver implements GattEventListener {

    // The client for the device's GATT server.
    private GattClient gattClient;

    /**
     * Only the client is kept; the other arguments describe how the device was found.
     */
    public GattClientConnector(String identifier, int transportType, Context context, GattClient gattClient, GattProfile profile,
                        BluetoothAdapter adapter, boolean checkForHype, boolean mode) {
        super(identifier, transportType);
        this.gattClient = gattClient;
    }

    public final GattClient getGattClient() {
        return this.gattClient;
    }

    @Override
    public final void doConnect() {
        // The listener is set before the connect starts, so every callback of this attempt reaches
        // this connector.
        this.gattClient.setServiceListener(this);
        this.gattClient.startConnect();
    }

    /**
     * Closing the GATT is answered by onDisconnectError with no error, which reports disconnected.
     */
    @Override
    public final void doDisconnect() {
        this.gattClient.disconnect();
    }

    /**
     * A failure while connecting fails the attempt; later it drops the link and invalidates the
     * connector, so the browser forgets the device and finds it again. A close without an error
     * while connecting is followed by the attempt's own error, so it is not reported.
     */
    private void fail(Error error) {
        // The GATT is closed first in every state, even when nothing is reported afterwards.
        this.gattClient.disconnect();
        if (this.getState() == Connector.State.Connecting) {
            if (error != null) {
                super.failedConnecting(this, error);
            }
        } else if (this.getState() != Connector.State.Disconnected) {
            super.disconnected(this, error);
            this.getInvalidationDelegate().onInvalidated(this, error);
        }
    }

    // A stream of this link failed.
    @Override
    public final void onError(Error error) {
        this.fail(error);
    }

    // The link is up: look for the profile's service.
    @Override
    public final void onConnected() {
        // Only a link that is up starts discovery; the match or failure arrives through the
        // listener.
        this.gattClient.discoverServices();
    }

    // The service has the profile's characteristics: subscribe to the control characteristic.
    @Override
    public final void onServiceMatched(GattServiceHelper service) {
        this.gattClient.subscribeToCharacteristic(service.getControlCharacteristic());
    }

    // The control descriptor is written: the server has taken the device.
    @Override
    public final void onSubscribed() {
        super.connected(this);
    }

    @Override
    public final void onDiscoveryFailed(Error error) {
        // A failed discovery ends the attempt, or the link, the same way as any other error.
        this.fail(error);
    }

    // The GATT was closed (no error) or a descriptor write failed.
    @Override
    public final void onDisconnectError(Error error) {
        this.fail(error);
    }

    @Override
    public final void onWriteError(Error error) {
        this.fail(error);
    }

    // The device does not carry the profile, so it is not worth connecting to again.
    @Override
    public final void onProfileMissing(Error error) {
        // The error must not be null, since its description, reason and suggestion are copied into
        // the NotConnectable error.
        this.fail(new Error(ErrorCode.NotConnectable, error.getDescription(), error.getReason(), error.getSuggestion()));
    }

    @Override
    public final void onNotifyError(Error error) {
        this.fail(error);
    }

    // The server set its ready flag again; nothing to do.
    @Override
    public final void onReadySet() {
    }

    // The server cleared its ready flag: it has dropped this device.
    @Override
    public final void onReadyCleared() {
        // Goes through disconnect(), the normal path, rather than fail(), since the server dropped
        // the device and nothing failed.
        this.disconnect();
    }

    // A live link dropped.
    @Override
    public final void onLinkLost(int status, Error error) {
        // The status is not used; only the error decides what fail reports.
        this.fail(error);
    }
}
