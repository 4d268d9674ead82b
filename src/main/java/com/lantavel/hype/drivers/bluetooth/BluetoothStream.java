/*
 * Adapts a BluetoothReader to the buffered input driver. performOpen starts the reader thread, and
 * the reader's callbacks drive the stream's state: onOpened opens it, onData appends bytes,
 * onError fails or closes it depending on the current state, and onClosed closes it. Errors and
 * closes clear the reader field, so a later performOpen reports StreamNotOpen instead of starting
 * it again. Invalidation is passed to the delegate given at construction.
 */
package com.lantavel.hype.drivers.bluetooth;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.drivers.Commons.BufferedInputDriver;
import com.lantavel.hype.drivers.DataAvailableListener;
import com.lantavel.hype.drivers.ErrorListener;
import com.lantavel.hype.drivers.Stream.StreamState;
import com.lantavel.hype.drivers.StreamListener;
import com.lantavel.hype.drivers.bluetooth.socket.BluetoothReader;
import com.lantavel.hype.drivers.bluetooth.socket.ReaderListener;

/**
 * Wraps a Bluetooth reader as a driver
 */
public final class BluetoothStream extends BufferedInputDriver implements ReaderListener {

    private BluetoothReader reader;
    /**
     * Held weakly, so getDelegate returns null once the delegate has been collected.
     */
    private java.lang.ref.WeakReference delegateRef;

    @Override
    public final DataAvailableListener getDelegate() {
        return (DataAvailableListener) delegateRef.get();
    }

    @Override
    public final void setDelegate(DataAvailableListener delegate) {
        this.delegateRef = new java.lang.ref.WeakReference(delegate);
    }

    @Override
    public final void setStreamDelegate(StreamListener streamListener) {
        super.setStreamDelegate(streamListener);
    }

    @Override
    public final boolean isReliable() {
        return true;
    }

    /**
     * The reliable argument is ignored; the base driver is always built as reliable.
     */
    public BluetoothStream(final String deviceId,
                           int transportType,
                           boolean reliable,
                           BluetoothReader reader,
                           ErrorListener invalidationDelegate) {
        super(deviceId, transportType, true, invalidationDelegate);
        this.reader = reader;
        // The reader must be non-null here, and this stream becomes its only callback target.
        this.reader.setListener(this);
    }

    @Override
    public final void performOpen() {
        if (this.reader == null) {
            super.failedOpening(this, new Error(ErrorCode.StreamNotOpen));
            return;
        }
        reader.start();
    }

    @Override
    public final void onData(byte[] data) {
        appendData(data);
    }

    /**
     * The reader is dropped first. An Open stream is closed, an Opening one fails to open, and a
     * Closed stream, or one in any other state, is left as it is.
     */
    @Override
    public final void onError(Error error) {
        reader = null;
        if (getState().getValue() == StreamState.Open.getValue()) {
            super.closed(this, error);
        } else if (getState().getValue() != StreamState.Closed.getValue()) {
            if (getState().getValue() == StreamState.Opening.getValue()) {
                super.failedOpening(this, error);
            }
        }
    }

    @Override
    public final void onClosed(Error error) {
        reader = null;
        super.closed(this, error);
    }

    @Override
    public final void onOpened() {
        super.opened(this);
    }

    /**
     * Called after onClosed by the reader's close path, so the stream is closed before the
     * delegate hears of it.
     */
    @Override
    public final void onInvalidated(Error cause) {
        this.getInvalidationDelegate().onError(cause);
    }
}
