package com.lantavel.hype.drivers;

import java.util.Map;

/**
 * Common base of InputStream and OutputStream. It holds two delegates: one for state changes and
 * one for invalidation.
 */
public interface Stream {

    /***
     * The stream identifier
     */
    public String getIdentifier();

    /***
     * The stream transport type.
     */
    public int getTransportType();

    /***
     * Gets or sets the delegate to receive stream state notifications.
     */
    public StreamListener getStreamDelegate();

    public void setStreamDelegate(StreamListener delegate);

    /***
     * Gets or sets the delegate to be notified when the stream has been invalidated.
     */
    public ErrorListener getInvalidationDelegate();

    /**
     * Invalidation is reported apart from ordinary state changes, so a listener that needs both
     * must register for each.
     */
    public void setInvalidationDelegate(ErrorListener delegate);


    /***
     * The stream reliability. +{@code true}+ reliable, +{@code false}+ unreliable.
     */
    public boolean isReliable();

    /***
     * The stream state.
     */
    public StreamState getState();

    /***
     * Opens the stream.
     *
     * @param parameters stream parameters
     */
    public void open(Map parameters);

    /***
     * Closes the stream
     */
    public void close();

    /**
     * Uses the same 0 to 3 numbering as Channel.State; fromInt returns null for any other value.
     */
    enum StreamState {
        Closed(0),
        Opening(1),
        Open(2),
        Closing(3);

        private int value;

        StreamState(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }

        public static StreamState fromInt(int state) {
            switch (state) {
                case 0:
                    return StreamState.Closed;
                case 1:
                    return StreamState.Opening;
                case 2:
                    return StreamState.Open;
                case 3:
                    return StreamState.Closing;
                default:
                    return null;
            }
        }
    }
}
