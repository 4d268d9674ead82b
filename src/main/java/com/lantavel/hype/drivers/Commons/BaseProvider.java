package com.lantavel.hype.drivers.Commons;

import com.lantavel.hype.drivers.Connector;
import com.lantavel.hype.drivers.Provider;
import com.lantavel.hype.drivers.Transport;

/**
 * Base class for implementations of the {@link Provider} interface: a found link, with the
 * connector that opens it and the transport that carries its data.
 */
public abstract class BaseProvider implements Provider {
    /**
     * Set only in the constructor and never changed, so a provider keeps the same connector and
     * transport.
     */
    private String    identifier;
    private int       transportType;
    private Connector connector;
    private Transport transport;

    /**
     * The connector and transport are stored as passed; this class opens and closes neither.
     */
    public BaseProvider(String identifier, int transportType, Connector connector, Transport transport) {
        this.identifier = identifier;
        this.transportType = transportType;
        this.connector = connector;
        this.transport = transport;
    }

    @Override
    public String getIdentifier() {
        return this.identifier;
    }

    @Override
    public int getTransportType() {
        return this.transportType;
    }

    @Override
    public Transport getTransport() {
        return this.transport;
    }

    @Override
    public Connector getConnector() {
        return this.connector;
    }
}
