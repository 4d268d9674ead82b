/*
 * Holds the connectors NsdBrowser has created, keyed by connector identifier in a lazily created
 * map. Adding an identifier already present replaces the earlier connector, and removing an
 * unknown one does nothing.
 */
package com.lantavel.hype.drivers.nsd;

import com.lantavel.hype.drivers.Connector;

import java.util.HashMap;

final class ConnectorRegistry {

    private HashMap connectors;

    private HashMap getConnectors(){
        if(connectors == null){
            connectors = new HashMap();
        }
        return connectors;
    }

    public final void addConnector(Connector connector){
        getConnectors().put(connector.getIdentifier(), connector);
    }

    public final void removeConnector(Connector connector){
        getConnectors().remove(connector.getIdentifier());
    }
}
