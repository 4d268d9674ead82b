package com.lantavel.hype.drivers.net.connect;

import com.lantavel.hype.Error;

/**
 * Defines a connection listener capable of being notified when the connection
 * is completely established, or if the connection attempt failed.
 *
 */
public interface ConnectionListener {
    /**
     * onConnected() is invoked when the connection is established successfully.
     */
    void onConnected();

    /**
     * onFailed() is invoked when the connection failed to be established.
     */
    void onFailed(Error error);
}
