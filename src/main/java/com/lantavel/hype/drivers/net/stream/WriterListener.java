/*
 * SocketWriter calls these directly, on whichever thread opens, writes or pings.
 */
package com.lantavel.hype.drivers.net.stream;

import com.lantavel.hype.Error;

public interface WriterListener {
    void onConnected();

    void onError(Error error);

    void onClosed(Error error);
}
