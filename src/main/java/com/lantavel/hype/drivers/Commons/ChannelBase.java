/*
 * Holds the fixed description of a channel (identifier, transport type, input and output streams,
 * and whether delivery is reliable) and returns each value through the Channel getters.
 */
package com.lantavel.hype.drivers.Commons;

import com.lantavel.hype.drivers.Channel;
import com.lantavel.hype.drivers.InputStream;
import com.lantavel.hype.drivers.OutputStream;

public abstract class ChannelBase implements Channel {
    private String identifier;
    private int transportType;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Set once in the constructor; this class offers no way to change it, so a channel keeps its
     * reliability for its whole life.
     */
    private boolean reliable;

    public ChannelBase(String identifier, int transportType, InputStream inputStream, OutputStream outputStream, boolean reliable) {

        this.identifier = identifier;
        this.transportType = transportType;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.reliable = reliable;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }
    @Override
    public int getTransportType() {
        return transportType;
    }
    @Override
    public InputStream getInputStream() {
        return inputStream;
    }
    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public boolean isReliable() {
        return reliable;
    }
}
