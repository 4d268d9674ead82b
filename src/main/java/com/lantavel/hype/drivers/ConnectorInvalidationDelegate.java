package com.lantavel.hype.drivers;

import com.lantavel.hype.Error;

/**
 * Registered through Connector.setInvalidationDelegate, separately from ConnectorDelegate.
 */
public interface ConnectorInvalidationDelegate {
    /***
     * Notifies the delegate that the connector has been invalidated.
     * @param connector connector that has been invalidated.
     * @param err error that may be used to define why the connector was invalidated.
     */
    public void onInvalidated(Connector connector, Error err);
}
