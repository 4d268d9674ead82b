package com.lantavel.hype.drivers;

import java.util.Map;

/**
 * Events from the advertiser reach the delegate set through setDelegate, and each event passes
 * the advertiser itself.
 */
public interface Advertiser {

    /**
     * Gets an identification string for the advertiser
     */
    String getIdentifier();

    /**
     * Gets the current advertiser state
     */
    State getState();


    /**
     * Sets the advertiser delegate.
     *
     * @param delegate the delegate that receives the
     *                 advertiser state events.
     */
    void setDelegate(AdvertiserDelegate delegate);

    /**
     * Starts the Advertiser.
     *
     * @param options a dictionary with options to start the advertiser.
     */
    void startAdvertising(Map options);

    /**
     * Stops the advertiser.
     */
    void stopAdvertising();

    void dispose();

    /**
     * Each state carries a fixed int from 0 to 3, and fromInt turns that int back into the state.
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
         * Any value outside 0 to 3 yields null, so callers must check the result before using it.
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
