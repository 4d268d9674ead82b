package com.lantavel.hype.drivers;

import com.lantavel.hype.Error;

/**
 * The data-available delegate is separate from the state delegate inherited from Stream, so each
 * one must be set.
 */
public interface InputStream extends Stream {

    /***
     * Gets or sets the delegate that receives a notification when new data is available
     */
    public DataAvailableListener getDelegate();

    /**
     * Receives the notices that new data can be read.
     */
    public void setDelegate(DataAvailableListener delegate);

    @Override
    public void setStreamDelegate(StreamListener delegate);

    /***
     * Reads an array of bytes from the input stream.
     *
     * @param maxLen maximum number of bytes to read.
     * @param err    +oparam+ error out-param. The caller may supply an Error object
     *               instance to which to this function store the error encountered.
     *               Pass in null, if not interested in the error
     * @return the bytes read.
     */
    public byte[] read(int maxLen, Error err);

}
