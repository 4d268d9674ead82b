package com.lantavel.hype.drivers.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.lantavel.hype.drivers.Commons.BufferedInputDriver;
import com.lantavel.hype.drivers.DataAvailableListener;
import com.lantavel.hype.drivers.ErrorListener;
import com.lantavel.hype.drivers.Stream;
import com.lantavel.hype.drivers.ble.gatt.GattClient;
import com.lantavel.hype.drivers.ble.gatt.StreamEventListener;

import java.lang.ref.WeakReference;

/**
 * This represents a stream that reads from a single characteristic.
 * The stream is always created as reliable.
 */

final class BleCharacteristicStream
        extends BufferedInputDriver
        implements StreamEventListener {
    // The controller for the GATT service.
    private GattClient controller;

    // The characteristic where data will be received.
    private BluetoothGattCharacteristic characteristic;

    // The currently set delegate.
    private WeakReference<DataAvailableListener> delegateRef;

    /**
     * Constructor.
     *
     * @param identifier    the stream's identifier, the connector's.
     * @param transportType the transport type.
     * @param reliable ignored; the stream is always created as reliable.
     * @param client   the controller for the GATT service.
     * @param ch       the characteristic where data will be received.
     * @param listener the error listener for the stream.
     */

    public BleCharacteristicStream(String identifier, int transportType, boolean reliable, GattClient client,
                                   BluetoothGattCharacteristic ch, ErrorListener listener) {
        // The reliable argument is not passed on; the base driver always gets true, so every
        // stream of this kind is reliable.
        super(identifier, transportType, true, listener);
        this.characteristic = ch;
        this.controller = client;
        // Register as the receiver of incoming data.
        this.controller.setDataListener(this);
    }

    /**
     * Getter for the delegate property.
     *
     * @return the delegate.
     */
    @Override
    public final DataAvailableListener getDelegate() {
        // The delegate is held weakly, so this returns null once the listener has been collected
        // or if none was ever set.
        return (delegateRef != null) ? delegateRef.get() : null;
    }

    /**
     * Setter for the delegate property.
     *
     * @param delegate an <code>DataAvailableListener</code> object.
     */
    @Override
    public final void setDelegate(DataAvailableListener delegate) {
        // Only a weak reference is kept, so the caller must hold its own strong reference to the
        // listener.
        this.delegateRef = new WeakReference<>(delegate);
    }

    /**
     * Performs the open operation by subscribing to the characteristic.
     */
    @Override
    public void performOpen() {
        this.controller.subscribeToCharacteristic(this.characteristic);
    }

    /**
     * Opens the stream unless it is already opening or open.
     */
    @Override
    public void onOpen() {
        // The state check keeps a repeated open signal from reopening a stream that is already
        // opening or open.
        if ((super.getState() == Stream.StreamState.Opening || super.getState() == Stream.StreamState.Open)
                == false) {
            super.open(null);
        }
    }

    /**
     * Marks the stream as opened.
     */
    @Override
    public void onOpened() {
        super.opened(this);
    }

    /**
     * Closes the stream unless it is already closing or closed.
     */
    @Override
    public void onClose() {
        // The state check keeps a repeated close signal from closing the stream twice.
        if ((super.getState() == Stream.StreamState.Closing || super.getState() == Stream.StreamState.Closed)
                == false) {
            super.close();
        }
    }

    /**
     * Callback for data available
     *
     * @param buffer buffer with data read
     */
    @Override
    public void onData(byte[] buffer) {
        super.appendData(buffer);
    }
}
