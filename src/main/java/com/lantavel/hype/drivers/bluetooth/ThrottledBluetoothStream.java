/*
 * Adapts a BluetoothWriter to the buffered output driver. performOpen starts the writer; if the
 * writer gets its output stream, it calls onSpaceAvailable, which opens this stream and signals
 * room to write. If it cannot get the stream, onError fails the open. writeBytes hands each
 * non-empty array to the writer, and write failures come back through onClosed.
 */
package com.lantavel.hype.drivers.bluetooth;

import com.lantavel.hype.Error;
import com.lantavel.hype.drivers.Commons.BufferedOutputDriver;
import com.lantavel.hype.drivers.ErrorListener;
import com.lantavel.hype.drivers.SpaceAvailableListener;
import com.lantavel.hype.drivers.StreamListener;
import com.lantavel.hype.drivers.bluetooth.socket.BluetoothWriter;
import com.lantavel.hype.drivers.bluetooth.socket.WriterListener;

/**
 * Class that wraps a throttled bluetooth writer as a driver
 */
public final class ThrottledBluetoothStream extends BufferedOutputDriver implements WriterListener {
    private BluetoothWriter writer;
    /**
     * Held weakly, so getDelegate returns null once the delegate has been collected.
     */
    private java.lang.ref.WeakReference delegateRef;
    private final int capacity = 3000;
    private final double threshold = 0.3;

    @Override
    public final int getCapacity() {
        return this.capacity;
    }

    @Override
    public final double getThreshold() {
        return this.threshold;
    }

    @Override
    public final boolean isReliable() {
        return true;
    }

    public ThrottledBluetoothStream(final String deviceId,
                                    int transportType,
                                    boolean reliable,
                                    BluetoothWriter writer,
                                    ErrorListener listener) {
        // Passes true whatever reliable is.
        super(deviceId, transportType, true, listener);
        this.writer = writer;
        // setListener also clears the writer's ready flag, so writes return 0 until start
        // succeeds.
        this.writer.setListener(this);
    }

    @Override
    public final void performOpen() {
        // May call back onSpaceAvailable or onError synchronously before returning.
        this.writer.start();
    }

    @Override
    public final SpaceAvailableListener getDelegate() {
        return (SpaceAvailableListener) delegateRef.get();
    }

    @Override
    public final void setDelegate(SpaceAvailableListener delegate) {
        delegateRef = new java.lang.ref.WeakReference(delegate);
    }

    @Override
    public final void setStreamDelegate(StreamListener streamListener) {
        super.setStreamDelegate(streamListener);
    }

    /**
     * Returns the whole length when the writer is ready and 0 when it is not; a 5000-byte array
     * gives 5000 or 0, never a part. Null or empty input returns 0 without calling the writer.
     */
    @Override
    public final int writeBytes(byte[] bytes) {
        if (bytes != null && bytes.length != 0) {
            return this.writer.write(bytes);
        } else {
            return 0;
        }
    }

    @Override
    public final void onSpaceAvailable() {
        // The writer calls this only from start, so opening must come before the first space
        // signal.
        super.opened(this);
        super.hasSpaceAvailable(this);
    }

    @Override
    public final void onError(Error error) {
        // The writer reports onError only from start(), when its output stream cannot be opened,
        // so it is a failed open; later write errors arrive through onClosed.
        super.failedOpening(this, error);
    }

    @Override
    public final void onClosed(Error error) {
        // Reached from the writer's fail path after its ready flag is cleared.
        super.closed(this, error);
    }
}
