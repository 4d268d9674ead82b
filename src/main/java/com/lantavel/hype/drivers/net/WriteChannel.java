/*
 * Wraps a SocketWriter as a buffered output driver. performOpen() opens the writer, writes go
 * straight to it, and its WriterListener callbacks drive the base class's open, failure and close
 * transitions. Capacity and threshold are fixed values reported to the base class.
 */
package com.lantavel.hype.drivers.net;

import android.content.Context;

import com.lantavel.hype.Error;
import com.lantavel.hype.drivers.Commons.BufferedOutputDriver;
import com.lantavel.hype.drivers.ErrorListener;
import com.lantavel.hype.drivers.SpaceAvailableListener;
import com.lantavel.hype.drivers.StreamListener;
import com.lantavel.hype.drivers.net.stream.SocketWriter;
import com.lantavel.hype.drivers.net.stream.WriterListener;

import java.lang.ref.WeakReference;

public final class WriteChannel extends BufferedOutputDriver implements WriterListener
{

    private SocketWriter stream;
    private Context context;
    private final int bufferSize = 1000000;
    private final double threshold = 0.2d;

    public WriteChannel(String id,int transportType, boolean outgoing, SocketWriter handler,
                        Context ctx, ErrorListener errorListener)
    {
        super(id, transportType, true, errorListener);
        this.stream = handler;
        this.stream.setListener(this);
        this.context = ctx;
    }

    public boolean isReliable() {
        return true;
    }

    private WeakReference delegate;
    public SpaceAvailableListener getDelegate()            { return (SpaceAvailableListener) this.delegate.get(); }
    public void                   setDelegate(SpaceAvailableListener l) { this.delegate = new WeakReference(l); }


    public void setStreamDelegate(StreamListener delegate) {
        super.setStreamDelegate(delegate);
    }

    public void performOpen() {
        this.stream.open();

    }

    /**
     * Null or empty data returns 0 without calling the writer. Otherwise the writer's send()
     * result is returned as is. The method is synchronized, so two callers never send through the
     * writer at the same time.
     */
    public synchronized int writeBytes(byte[] data) {
        if (data != null && data.length != 0) {
            return this.stream.send(data);
        }
        else {
            return 0;
        }
    }

    public int getCapacity() {
        return this.bufferSize;
    }

    public double getThreshold() {
        return this.threshold;
    }

    public void onConnected() {
        // The stream is marked open before the delegate hears that space is available, so a write
        // started from that call finds an open stream.
        super.opened(this);
        getDelegate().hasSpaceAvailable(this);

    }

    public void onError(Error error) {
        // Any writer error is reported as an opening failure, whatever the current state.
        super.failedOpening(this,error);

    }

    public void onClosed(Error error) {
        super.closed(this, error);
    }

}
