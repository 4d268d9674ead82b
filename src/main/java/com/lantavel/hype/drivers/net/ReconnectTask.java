/*
 * Scheduled four seconds after a failed client connection; when it fires it queues the actual
 * attempt on the single-thread executor for the connector's own transport type.
 */
package com.lantavel.hype.drivers.net;

import static com.lantavel.hype.drivers.GattServiceHelper.getSingleThreadExecutor;

final class ReconnectTask implements Runnable {
    final SocketClientConnector owner;

    ReconnectTask(SocketClientConnector connector) {
        this.owner = connector;
    }

    @Override
    public final void run() {
        getSingleThreadExecutor(this.owner.getTransportType()).execute(new ReconnectAttemptTask(this));
    }
}
