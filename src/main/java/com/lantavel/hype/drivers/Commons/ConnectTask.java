/*
 * Runnable that a ConnectorDriver queues on its executor, so the state-machine start, and with it
 * doConnect, runs when the executor gets to it rather than inside connect.
 */
package com.lantavel.hype.drivers.Commons;

import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;

import java.util.Map;

final class ConnectTask implements Runnable
{
    private ConnectorDriver connector;
    private Map options;
    private String identifier;

    ConnectTask(ConnectorDriver connector, String identifier, Map options)
    {
        this.connector = connector;
        this.identifier = identifier;
        this.options = options;
    }

    @Override
    public final void run()
    {
        LogLevel level = LogLevel.LevelInfo;
        LogLayer layer = LogLayer.LayerDrivers;

        connector.getTransportType();
        Object[] objects = new Object[1];
        objects[0] = connector.getIdentifier();

        // From Idle this leads to doConnect, and from Running it reports connected again.
        connector.getStateManager().start(options);
    }
}
