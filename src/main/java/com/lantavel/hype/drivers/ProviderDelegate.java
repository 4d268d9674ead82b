package com.lantavel.hype.drivers;

import com.lantavel.hype.Error;

/**
 * Discovery results from a Driver. It is registered with setProviderDelegate, separately from the
 * state delegate.
 */
public interface ProviderDelegate {

    /**
     * Tells the delegate that a peer was found.
     *
     * @param driver driver that has found the peer.
     * @param peer   peer that has been found.
     */
    public void onProviderFound(Driver driver, Provider peer);

    /***
     * Tells the delegate that an attempt to find a peer has failed.
     * @param driver
     * @param err
     */
    public void onProviderFailed(Driver driver, Provider peer, Error err);
}
