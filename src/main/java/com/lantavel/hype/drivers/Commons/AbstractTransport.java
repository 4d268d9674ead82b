/*
 * Holds the fixed identity of a transport and its two channels, one reliable and one unreliable,
 * all set once in the constructor and returned unchanged by the getters.
 */
package com.lantavel.hype.drivers.Commons;

import com.lantavel.hype.drivers.Channel;
import com.lantavel.hype.drivers.Transport;

/**
 * Base class for implementations of the {@link Transport} interface.
 */
public abstract class AbstractTransport implements Transport {
  private String  identifier;
  private int     transportType;
  private Channel reliableChannel;
  private Channel unreliableChannel;

  public AbstractTransport(String identifier, int transportType, Channel reliableChannel, Channel unreliableChannel) {
    this.identifier = identifier;
    this.transportType = transportType;
    this.reliableChannel = reliableChannel;
    this.unreliableChannel = unreliableChannel;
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
  public Channel getReliable() {
    return reliableChannel;
  }

  /**
   * Can return null when the transport was built without an unreliable channel, as the Bluetooth
   * advertiser does.
   */
  @Override
  public Channel getUnreliable() {
    return unreliableChannel;
  }
}
