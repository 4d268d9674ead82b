package com.lantavel.hype.drivers.ble.gatt;

/**
 * This interface defines the signal handlers for
 * routine-level signaling.
 */
public interface WriteStreamListener {
    /**
     * Signals that the server set its write flag, so the write stream should be opened.
     */
    void onOpen();

    /**
     * Signals that the stream should be closed.
     */
    void onClose();

    /**
     * Signals that more data can be written.
     */
    void onSpaceFreed();

    /**
     * Signals that the stream was closed unexpectedly.
     */
    void onClosedUnexpectedly();
}
