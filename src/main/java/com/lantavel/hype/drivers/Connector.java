package com.lantavel.hype.drivers;

import java.util.Map;

/**
 * Extends ErrorListener, so every connector must implement its error callbacks as well.
 */
public interface Connector extends ErrorListener {

    // Identifier used to define a connector.
    public String getIdentifier();

    // The transport type associated with this connector.
    public int getTransportType();

    // The state of the connector.
    public State getState();

    // Gets the delegate that receives connector state events
    public ConnectorDelegate getDelegate();

    public void setDelegate(ConnectorDelegate delegate);

    // Get the delegate to be notified when the connector is invalidated.
    public ConnectorInvalidationDelegate getInvalidationDelegate();

    // Sets the delegate to be notified when the connector is invalidated.
    public void setInvalidationDelegate(ConnectorInvalidationDelegate delegate);

    // Connect to this connector.
    public void connect(Map parameters);

    // Disconnect from this connector.
    public void disconnect();

    /**
     * The values 0 to 3 follow the cycle from disconnected, through connecting and connected, to
     * disconnecting.
     */
    enum State {
        Disconnected(0),
        Connecting(1),
        Connected(2),
        Disconnecting(3);

        private int value;

        State(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }

        /**
         * Unknown values return null, so a value stored or received as an int must be checked
         * after conversion.
         */
        public static State fromInt(int state) {
            switch (state) {
                case 0:
                    return State.Disconnected;
                case 1:
                    return State.Connecting;
                case 2:
                    return State.Connected;
                case 3:
                    return State.Disconnecting;
                default:
                    return null;
            }
        }
    }
}
