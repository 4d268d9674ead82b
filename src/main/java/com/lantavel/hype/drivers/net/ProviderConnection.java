/*
 * Gives the network driver its own provider type, passing the id, transport type, connector and
 * transport unchanged to BaseProvider.
 */
package com.lantavel.hype.drivers.net;

import com.lantavel.hype.drivers.Commons.BaseProvider;
import com.lantavel.hype.drivers.Connector;
import com.lantavel.hype.drivers.Transport;

public final class ProviderConnection extends BaseProvider {
    public ProviderConnection(String id, int transportType, Connector connector, Transport transport){
        super(id, transportType, connector, transport);
    }
}
