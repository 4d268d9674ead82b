/*
 * Describes a channel: its identifier, transport type, reliability and its paired input and output
 * streams. State maps the four lifecycle stages to the integers 0 to 3 and back.
 */
package com.lantavel.hype.drivers;

public interface Channel {
    public String getIdentifier();

    public int getTransportType();

    public boolean isReliable();

    public InputStream getInputStream();

    public OutputStream getOutputStream();

    enum State {
        Closed(0),
        Opening(1),
        Open(2),
        Closing(3);

        private int value;

        State(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }

        /**
         * Only 0 to 3 map to a state; any other number returns null, so callers must check before
         * use.
         */
        public static State fromInt(int state) {
            switch (state) {
                case 0:
                    return State.Closed;
                case 1:
                    return State.Opening;
                case 2:
                    return State.Open;
                case 3:
                    return State.Closing;
                default:
                    return null;
            }
        }
    }
}
