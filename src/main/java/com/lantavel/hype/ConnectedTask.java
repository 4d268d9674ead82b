/*
 * Runnable that, when executed, tells the bridge a connector's identifier is connected.
 */
package com.lantavel.hype;

import com.lantavel.hype.drivers.Connector;

final class ConnectedTask implements Runnable {
    private Connector connector;
    private Bridge bridge;

    ConnectedTask(Bridge bridge, Connector connector) {
        this.bridge = bridge;
        this.connector = connector;
    }

    @Override
    public final void run() {
        // No provider registered under this identifier at run time means the connected callback is
        // skipped.
        if (this.bridge.getProviders().get(this.connector.getIdentifier()) == null) {
            return;
        }

        this.bridge.connected(this.connector.getIdentifier());
    }
}
