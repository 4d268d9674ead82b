package com.lantavel.hype.drivers.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.drivers.BluetoothCommons.BluetoothStateListener;
import com.lantavel.hype.drivers.BluetoothCommons.BluetoothStateMonitor;
import com.lantavel.hype.drivers.Commons.BufferedOutputDriver;
import com.lantavel.hype.drivers.ErrorListener;
import com.lantavel.hype.drivers.SpaceAvailableListener;
import com.lantavel.hype.drivers.Stream;
import com.lantavel.hype.drivers.ble.gatt.GattClient;
import com.lantavel.hype.drivers.ble.gatt.WriteStreamListener;

import java.lang.ref.WeakReference;

/**
 * Implementation of a write stream for BLE.
 * Data is written only while space is available.
 */
final class BleWriteStream extends BufferedOutputDriver
        implements BluetoothStateListener, WriteStreamListener {
    // Flag indicating if space is available or not.
    private boolean spaceAvailable = false;

    // The currently set delegate.
    private WeakReference<SpaceAvailableListener> delegateRef;

    // The controller for the GATT service.
    private GattClient controller;

    // The characteristic where data will be sent.
    private BluetoothGattCharacteristic ch;

    // Maximum amount of space supported by this stream. In bytes.
    private final int MAX_STREAM_SIZE = 4000;
    // A value between 0.0 and 1.0 indicating what percentage of free space available in the buffer is needed to de-assert flow control.
    private final double LOW_SPACE_THRESHOLD = 0.3;
    // MTU requested when the stream opens.
    private final int CHUNK_SIZE = 512;

    /**
     * Constructor.
     *
     * @param identifier    the stream's identifier, the connector's.
     * @param transportType the transport type.
     * @param reliable ignored; the stream is always created as reliable.
     * @param client   the controller for the GATT service.
     * @param ch       the characteristic where data will be sent.
     * @param listener the error listener for the stream.
     */
    public BleWriteStream(String identifier, int transportType, boolean reliable, GattClient client,
                          BluetoothGattCharacteristic ch, ErrorListener listener) {
        // The reliable argument is ignored; the base driver is always told the stream is reliable.
        super(identifier, transportType, true, listener);
        this.ch = ch;
        this.controller = client;
        // Registering in the constructor routes the controller's flow signals to this stream
        // before it is opened.
        this.controller.setWriteListener(this);
    }

    /**
     * Getter for the delegate property.
     *
     * @return the delegate.
     */
    @Override
    public final SpaceAvailableListener getDelegate() {
        return (delegateRef != null) ? delegateRef.get() : null;
    }

    /**
     * Setter for the delegate property.
     *
     * @param delegate an <code>SpaceAvailableListener</code> object.
     */
    @Override
    public final void setDelegate(SpaceAvailableListener delegate) {
        this.delegateRef = new WeakReference<>(delegate);
    }

    /**
     * Synchronized so that the flag set from controller callbacks is seen by the writing thread.
     */
    private synchronized boolean isSpaceAvailable() {
        return spaceAvailable;
    }

    private synchronized void setSpaceAvailable(boolean spaceAvailable) {
        this.spaceAvailable = spaceAvailable;
    }

    /**
     * Writes the buffer to the characteristic if space is available.
     *
     * @return the result of the characteristic write, or 0 if no space is available.
     */
    @Override
    synchronized public int writeBytes(byte[] buffer) {
        // Returning 0 tells the buffered driver that nothing was consumed, so the data stays
        // buffered until space is freed.
        if (isSpaceAvailable()) {
            return this.controller.writeCharacteristic(this.ch, buffer);
        }
        return 0;
    }

    @Override
    public int getCapacity() {
        // The buffered output driver uses this as its buffer size in bytes.
        return MAX_STREAM_SIZE;
    }

    @Override
    public double getThreshold() {
        // With a capacity of 4000 bytes, a 0.3 threshold means flow resumes once about 1200 bytes
        // are free.
        return LOW_SPACE_THRESHOLD;
    }


    /**
     * Performs the open operation.
     */
    @Override
    public void performOpen() {
        // Listening for adapter state lets the stream close with an error when the adapter turns
        // off.
        BluetoothStateMonitor.addListener(this);

        // The MTU request is sent before the stream is marked open; its result arrives later
        // through the controller.
        this.controller.requestMtu(CHUNK_SIZE);

        // Space must be marked available before opened() so that writes triggered by opening are
        // not refused.
        this.setSpaceAvailable(true);

        super.opened(this);

        // The delegate is read twice; it is a weak reference and may be collected between the
        // check and the call.
        if (this.getDelegate() != null) {
            this.getDelegate().hasSpaceAvailable(this);
        }
    }

    /**
     * Opens the stream unless it is already opening or open.
     */
    @Override
    public void onOpen() {
        // The state check keeps a repeated open signal from opening the stream twice.
        if ((super.getState() == Stream.StreamState.Opening || super.getState() == Stream.StreamState.Open)
                == false) {
            super.open(null);
        }
    }

    /**
     * Closes the stream unless it is already closing or closed; it stops listening for adapter
     * state until it opens again.
     */
    @Override
    public void onClose() {
        if ((super.getState() == Stream.StreamState.Closing || super.getState() == Stream.StreamState.Closed)
                == false) {
            BluetoothStateMonitor.removeListener(this);
            super.close();
        }
    }

    /**
     * Marks space as available and resumes writing.
     */
    @Override
    public void onSpaceFreed() {
        this.setSpaceAvailable(true);
        // Draining right away sends buffered data that was refused while no space was available.
        this.scheduleDrain();
    }

    /**
     * Closes the stream with a stream-not-open error.
     */
    @Override
    public void onClosedUnexpectedly() {
        Error error = new Error(ErrorCode.StreamNotOpen, "Stream close unexpectedly.", "", "");
        closeWithError(error);
    }

    /**
     * Nothing is needed when the adapter comes on; the stream is opened by its own signals.
     */
    @Override
    public void onAvailable() {
    }

    @Override
    public void onUnavailable() {
        // Only an open stream is closed, so an adapter-off event during opening or after closing
        // changes nothing.
        if (this.getState() == Stream.StreamState.Open) {
            Error error = new Error(ErrorCode.AdapterDisabled, "Adapter is off.", "", "");
            closeWithError(error);
        }
    }

    /**
     * The listener is removed and space cleared before closed(), so no later write or adapter
     * event reaches a closed stream.
     */
    private void closeWithError(Error error) {
        BluetoothStateMonitor.removeListener(this);
        this.setSpaceAvailable(false);
        super.closed(this, error);
    }
}
