package com.lantavel.hype.drivers;

/**
 * A discovered peer: the transport that carries its data, plus the connector used to reach it.
 */
public interface Provider {

    /***
     * Provider identifier.
     */
    public String getIdentifier();

    /***
     * The provider transport type.
     */
    public int getTransportType();

    /***
     * The provider transport.
     */
    public Transport getTransport();

    /***
     * The provider connector.
     */
    public Connector getConnector();
}
