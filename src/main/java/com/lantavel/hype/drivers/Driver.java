/*
 * Describes a transport driver that is started with a property map, stopped and disposed. It
 * reports lifecycle events to the state delegate and found or failed providers to the provider
 * delegate, which are set separately. DriverState converts its stages to the integers 0 to 3 and
 * back.
 */
package com.lantavel.hype.drivers;

import java.util.Map;

public interface Driver {
    public String getIdentifier();

    public int getTransportType();

    public DriverState getState();

    /**
     * Lifecycle events and provider events go to separate delegates, so both must be set to
     * receive everything.
     */
    public void setStateDelegate(DriverStateDelegate delegate);

    public void setProviderDelegate(ProviderDelegate delegate);

    public void start(Map properties);

    public void stop();

    public void dispose();

    enum DriverState {
        Idle(0),
        Starting(1),
        Running(2),
        Stopping(3);

        private int value;

        DriverState(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }

        /**
         * Numbers outside 0 to 3 return null rather than a state.
         */
        public static DriverState fromInt(int value) {
            switch (value) {
                case 0:
                    return DriverState.Idle;
                case 1:
                    return DriverState.Starting;
                case 2:
                    return DriverState.Running;
                case 3:
                    return DriverState.Stopping;
                default:
                    return null;
            }
        }
    }
}
