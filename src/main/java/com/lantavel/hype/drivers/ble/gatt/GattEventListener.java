package com.lantavel.hype.drivers.ble.gatt;

import com.lantavel.hype.Error;
import com.lantavel.hype.drivers.GattServiceHelper;

/**
 * This interface defines the event handlers for
 * GATT-level event propagation.
 */
public interface GattEventListener {

    /**
     * Signals that discovery found the profile's service with its characteristics.
     *
     * @param service the service helper for the matched service.
     */
    void onServiceMatched(GattServiceHelper service);

    /**
     * Signals that the link is up; its services have not been discovered yet.
     */
    void onConnected();

    /**
     * Signals that service discovery failed: it could not start, reported a failure or timed
     * out.
     * @param error cause of the error.
     */
    void onDiscoveryFailed(Error error);

    /**
     * Signals that a disconnect has failed.
     * @param error cause of the error.
     */
    void onDisconnectError(Error error);

    /**
     * Signals that a Write has failed.
     * @param error cause of the error.
     */
    void onWriteError(Error error);

    /**
     * Signals that the device lacks the profile's service or its characteristics.
     * @param error cause of the error.
     */
    void onProfileMissing(Error error);

    /**
     * Signals that a Notify has failed.
     * @param error cause of the error.
     */
    void onNotifyError(Error error);

    /**
     * Signals that the control descriptor was written, which completes the handshake with the
     * server.
     */
    void onSubscribed();

    /**
     * Signals that the server set its ready flag.
     */
    void onReadySet();

    /**
     * Signals that the server cleared its ready flag.
     */
    void onReadyCleared();

    /**
     * Signals that a live link dropped.
     * @param status the GATT status the link dropped with.
     * @param error cause of the error.
     */
    void onLinkLost(int status, Error error);
}
