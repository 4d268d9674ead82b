package com.lantavel.hype.drivers.ble.gatt;

/**
 * This interface defines the signal handlers for
 * flow-level signaling.
 */
public interface StreamEventListener {
    /**
     * Signals that the stream has been opened.
     */
    void onOpened();

    /**
     * Signals that the server set its notify flag, so the stream should be opened.
     */
    void onOpen();

    /**
     * Signals that the stream should be closed.
     */
    void onClose();

    /**
     * Signals that we have new data available for consumption.
     * @param buffer the received data.
     */
    void onData(byte[] buffer);
}
