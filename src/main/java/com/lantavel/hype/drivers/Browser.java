package com.lantavel.hype.drivers;

import java.util.Map;

/**
 * Events from the browser reach the delegate set through setDelegate.
 */
public interface Browser {

    /**
     * Gets an identification string for this Browser
     */
    String getIdentifier();

    /**
     * Gets the current browser state
     */
    State getState();


    /**
     * Sets or resets the browser delegate
     *
     * @param delegate the delegate that receives the
     *                 browser state events.
     */
    void setDelegate(BrowserDelegate delegate);

    /**
     * Starts the browser.
     *
     * @param options a dictionary with options to start the browser.
     */
    void startBrowsing(Map options);

    /**
     * Stops the browsing process.
     */
    void stopBrowsing();

    void dispose();

    /**
     * Same 0 to 3 numbering as Advertiser.State, but a separate type, so the two cannot be
     * swapped.
     */
    enum State {
        Idle(0),
        Starting(1),
        Running(2),
        Stopping(3);

        private int value;

        State(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }

        /**
         * Any value outside 0 to 3 yields null rather than throwing.
         */
        public static State fromInt(int value) {
            switch (value) {
                case 0:
                    return State.Idle;
                case 1:
                    return State.Starting;
                case 2:
                    return State.Running;
                case 3:
                    return State.Stopping;
                default:
                    return null;
            }
        }
    }
}
