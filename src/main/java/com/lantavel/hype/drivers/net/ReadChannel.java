/*
 * Adapts a SocketReader to the buffered input driver. performOpen() starts the reader, and the
 * reader reports back through ReaderListener. Incoming bytes are appended to the inherited buffer,
 * and open, close and error callbacks become the base class's stream state transitions. Once the
 * reader fails or closes, the channel drops its reference to it.
 */
package com.lantavel.hype.drivers.net;

import android.content.Context;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.drivers.Commons.BufferedInputDriver;
import com.lantavel.hype.drivers.DataAvailableListener;
import com.lantavel.hype.drivers.ErrorListener;
import com.lantavel.hype.drivers.Stream.StreamState;
import com.lantavel.hype.drivers.StreamListener;
import com.lantavel.hype.drivers.net.stream.ReaderListener;
import com.lantavel.hype.drivers.net.stream.SocketReader;

import java.lang.ref.WeakReference;

public final class ReadChannel extends BufferedInputDriver  implements ReaderListener
{

    private Context context;
    private SocketReader stream;

    public ReadChannel(String id,int transportType, boolean outgoing, SocketReader handler,
                               Context ctx, ErrorListener errorListener)
    {
        super(id, transportType, true, errorListener);
        this.stream = handler;
        this.stream.setListener(this);
        this.context = ctx;

    }

    /**
     * Held weakly, so the channel does not keep the listener alive, and getDelegate() returns null
     * once the listener has been collected.
     */
    private WeakReference  delegate;
    public DataAvailableListener getDelegate()            { return (DataAvailableListener) this.delegate.get(); }
    public void                  setDelegate(DataAvailableListener l) { this.delegate = new WeakReference(l); }

    public void setStreamDelegate(StreamListener delegate) {
        super.setStreamDelegate(delegate);
    }


    public boolean isReliable() {
        return true;
    }


    public void performOpen() {

        // onError() and onClosed() null this field. Opening after either therefore ends in
        // failedOpening with StreamNotOpen rather than restarting a finished reader.
        if (this.stream == null) {
            super.failedOpening(this,new Error(ErrorCode.StreamNotOpen));
        }
        else {
            this.stream.start();
        }

    }

    public void onData(byte[] data) {
       super.appendData(data);
    }


    public void onError(Error error) {
        this.stream = null;
        // An open stream is closed, an opening one fails to open, and an already closed one
        // ignores the error.
        if (this.getState().getValue() == StreamState.Open.getValue()){
            super.closed(this, error);
        }
        else if (this.getState().getValue() != StreamState.Closed.getValue()){
            if (this.getState().getValue() == StreamState.Opening.getValue()) {
                super.failedOpening(this, error);
            } }
    }


    public void onClosed(Error error) {
        this.stream = null;
        super.closed(this, error);
    }


    public void onOpened() {
        super.opened(this);

    }

    public void onDisconnected(Error error) {
        this.getInvalidationDelegate().onError(error);
    }

}
