package com.lantavel.hype.drivers.ble.gatt;

import com.lantavel.hype.Error;
import com.lantavel.hype.drivers.GattServiceHelper;

/**
 * This interface defines the event handlers for
 * GATT-level event propagation.
 */
public interface GattEventListener {

    /**
     * Signals that the connection was established.
     *
     * @param service the service helper for the connection.
     */
    void onServiceMatched(GattServiceHelper service);

    /**
     * Signals that the service discovery operation has succeeded.
     */
    void onConnected();

    /**
     * Signals that a connect has failed.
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
     * Signals that a Discover has failed.
     * @param error cause of the error.
     */
    void onProfileMissing(Error error);

    /**
     * Signals that a Notify has failed.
     * @param error cause of the error.
     */
    void onNotifyError(Error error);

    /**
     * Signals that the device was disconnected.
     */
    void onSubscribed();

    /**
     * Signals that a characteristic was notified.
     */
    void onReadySet();

    /**
     * Signals that it should try again.
     */
    void onReadyCleared();

    /**
     * Signals the result of an MTU change.
     * @param mtu new size of MTU
     * @param error if not null, contain error cause on change mtu fail.
     */
    void onLinkLost(int mtu, Error error);
}
