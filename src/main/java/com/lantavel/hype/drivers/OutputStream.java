package com.lantavel.hype.drivers;

import com.lantavel.hype.Error;

/**
 * The space-available delegate is separate from the state delegate inherited from Stream, so each
 * one must be set.
 */
public interface OutputStream extends Stream {

    /***
     * Gets or sets the delegate to be notified when space becomes available
     * for new data to be written to its output.
     */

    public SpaceAvailableListener getDelegate();

    /**
     * Receives the notices that more data can be written.
     */
    public void setDelegate(SpaceAvailableListener delegate);

    @Override
    public void setStreamDelegate(StreamListener delegate);

    /***
     * Writes a byte array to the stream’s channel.
     *
     * @param buffer a ByteArray containing the bytes to write.
     * @param err    +oparam+ error out-param. The caller may supply an Error object
     *               instance to which to this function store the error encountered.
     *               Pass in null, if not interested in the error
     * @return the number of bytes written
     */
    public int write(byte[] buffer, Error err);
}
