package com.lantavel.hype.drivers;

import com.lantavel.hype.Error;

/**
 * err may be null in disconnected and failedConnecting, so handlers must check it before use.
 */
public interface ConnectorDelegate {
    /***
     * Notifies a delegate that a connector has connected.
     *
     * @param connector the connector object.
     */
    public void connected(Connector connector);

    /***
     * Notifies a delegate that a connector has disconnected
     *
     * @param connector the connector that has disconnected
     * @param err       an error with some information, or null.
     */
    public void disconnected(Connector connector, Error err);

    /***
     * Notifies a delegate that an attempt to connect has failed.
     *
     * @param connector
     * @param err       error with some information, or null if there is no error
     */
    public void failedConnecting(Connector connector, Error err);

    /***
     * Notifies a delegate that a connector has changed state.
     *
     * @param connector the connector that has changed its state.
     */
    public void changedState(Connector connector);

}
