/*
 * Callbacks delivered by SocketReader's notifier tasks. On close, onClosed and onDisconnected
 * receive the same error.
 */
package com.lantavel.hype.drivers.net.stream;

import com.lantavel.hype.Error;

public interface ReaderListener {
    void onData(byte[] data);

    void onError(Error error);

    void onOpened();

    void onClosed(Error error);

    void onDisconnected(Error fromError);
}
