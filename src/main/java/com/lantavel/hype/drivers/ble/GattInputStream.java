package com.lantavel.hype.drivers.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import com.lantavel.hype.Error;
import com.lantavel.hype.drivers.Commons.BufferedInputDriver;
import com.lantavel.hype.drivers.DataAvailableListener;
import com.lantavel.hype.drivers.ErrorListener;
import com.lantavel.hype.drivers.bluetooth.gatt.GattServerDriver;

import java.lang.ref.WeakReference;

/**
 * Server side of a link's reliable input: GattServerDriver hands over what the device writes to
 * the write characteristic. The stream is always created as reliable.
 */
public final class GattInputStream extends BufferedInputDriver {
    // The GATT server the device is connected to.
    private GattServerDriver server;

    // The device this stream reads from.
    private BluetoothDevice device;

    // The currently set delegate.
    private WeakReference<DataAvailableListener> delegateRef;

    /**
     * The characteristic is not kept: GattServerDriver matches the writes to it.
     */
    public GattInputStream(String identifier, int transportType, boolean reliable, GattServerDriver server, BluetoothDevice device,
                           BluetoothGattCharacteristic ch, ErrorListener listener) {
        // The reliable argument is ignored; true is always passed to the base class.
        super(identifier, transportType, true, listener);
        this.server = server;
        this.device = device;
    }

    @Override
    public final DataAvailableListener getDelegate() {
        // Null before setDelegate is called and once the delegate has been collected.
        return (delegateRef != null) ? delegateRef.get() : null;
    }

    @Override
    public final void setDelegate(DataAvailableListener delegate) {
        // Held weakly, so the caller must keep the delegate alive elsewhere or events go nowhere.
        this.delegateRef = new WeakReference<>(delegate);
    }

    /**
     * The device is already connected, so the stream opens at once and sets the device's
     * notifying flag, which tells the client it can write.
     */
    @Override
    public void performOpen() {
        // Opened before the flag is set, so the stream is already open when the client starts
        // writing.
        super.opened(this);
        this.server.forwardStreamReady(this.device);
    }

    /**
     * Receives the value of one characteristic write.
     */
    public void write(byte[] value) {
        // Each characteristic write is appended whole, in the order the server hands them over.
        super.appendData(value);
    }

    /**
     * Drops the bytes not read yet, so a new subscription starts reading from a fresh frame.
     */
    public void reset() {
        // Asks for Integer.MAX_VALUE bytes with no target, more than the buffer can hold, so every
        // pending byte is dropped.
        super.read(Integer.MAX_VALUE, null);
    }

    /**
     * Closes the stream with the error that ended the device's link.
     */
    public void invalidate(Error error) {
        super.closed(this, error);
    }
}
