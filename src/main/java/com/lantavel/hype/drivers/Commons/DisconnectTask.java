/*
 * Runnable queued by ConnectorDriver.disconnect, so the state-machine stop runs on the connector's
 * executor.
 */
package com.lantavel.hype.drivers.Commons;

import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;

final class DisconnectTask implements Runnable
{
    private ConnectorDriver connector;
    private String identifier;

    DisconnectTask(ConnectorDriver connector, String identifier)
    {
        this.connector = connector;
        this.identifier = identifier;
    }

    @Override
    public final void run()
    {
        LogLevel level = LogLevel.LevelInfo;
        LogLayer layer = LogLayer.LayerDrivers;

        connector.getTransportType();
        Object[] objects = new Object[1];
        objects[0] = connector.getIdentifier();

        // From Running this leads to doDisconnect; from Idle it reports disconnected with a null
        // error; in the middle of a transition it only records the wish to stop.
        connector.getStateManager().stop();
    }
}
