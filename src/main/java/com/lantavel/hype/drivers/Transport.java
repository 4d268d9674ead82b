package com.lantavel.hype.drivers;

/**
 * Each transport offers one reliable channel and one unreliable channel.
 */
public interface Transport {

    /***
     * Transport identifier.
     */
    public String getIdentifier();

    /***
     * The transport type.
     */
    public int getTransportType();

    /***
     * The transport channels.
     */
    public Channel getReliable();

    public Channel getUnreliable();
}
