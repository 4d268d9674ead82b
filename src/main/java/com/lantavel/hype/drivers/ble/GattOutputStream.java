package com.lantavel.hype.drivers.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import com.lantavel.hype.Error;
import com.lantavel.hype.drivers.Commons.BufferedOutputDriver;
import com.lantavel.hype.drivers.ErrorListener;
import com.lantavel.hype.drivers.SpaceAvailableListener;
import com.lantavel.hype.drivers.bluetooth.gatt.GattServerDriver;

import java.lang.ref.WeakReference;

/**
 * Server side of a link's reliable output: sends the buffered bytes as indications of the read
 * characteristic, one MTU-sized chunk at a time through GattServerDriver.
 */
public final class GattOutputStream extends BufferedOutputDriver {
    // The GATT server the device is connected to.
    private GattServerDriver server;

    // The device this stream writes to.
    private BluetoothDevice device;

    // The characteristic whose indications carry the data.
    private BluetoothGattCharacteristic ch;

    // The currently set delegate.
    private WeakReference<SpaceAvailableListener> delegateRef;

    // Maximum amount of space supported by this stream. In bytes.
    private final int MAX_STREAM_SIZE = 4000;
    // A value between 0.0 and 1.0 indicating what percentage of free space available in the buffer is needed to de-assert flow control.
    private final double LOW_SPACE_THRESHOLD = 0.3;

    public GattOutputStream(String identifier, int transportType, boolean reliable, GattServerDriver server, BluetoothDevice device,
                            BluetoothGattCharacteristic ch, ErrorListener listener) {
        // The reliable argument is ignored; the stream is always reliable.
        super(identifier, transportType, true, listener);
        this.server = server;
        this.device = device;
        this.ch = ch;
    }

    @Override
    public final SpaceAvailableListener getDelegate() {
        return (delegateRef != null) ? delegateRef.get() : null;
    }

    @Override
    public final void setDelegate(SpaceAvailableListener delegate) {
        // Held weakly, so space notices stop once the delegate is collected.
        this.delegateRef = new WeakReference<>(delegate);
    }

    /**
     * Returns 0 while another indication is outstanding; the rest stays buffered until
     * notifyReady.
     */
    @Override
    public int writeBytes(byte[] buffer) {
        // Returns how many bytes the server took; the base class keeps the rest buffered.
        return this.server.notifyCharacteristic(this.device, this.ch, true, buffer);
    }

    @Override
    public int getCapacity() {
        // With 4000 bytes and a 0.3 threshold, flow control lifts once at least 1200 bytes are
        // free.
        return MAX_STREAM_SIZE;
    }

    @Override
    public double getThreshold() {
        return LOW_SPACE_THRESHOLD;
    }

    /**
     * The device is already connected, so the stream opens at once, sets the device's subscribed
     * flag, which tells the client to subscribe to the data, and signals space.
     */
    @Override
    public void performOpen() {
        // Order matters: open, then tell the client to subscribe, then signal space so writers can
        // start filling the buffer.
        super.opened(this);
        this.server.forwardConnected(this.device);
        super.hasSpaceAvailable(this);
    }

    /**
     * The server's indication slot is free again: sends what is still buffered.
     */
    public void notifyReady() {
        this.scheduleDrain();
    }

    /**
     * A new subscription resends what is still buffered.
     */
    public void resetState() {
        // Does the same as notifyReady: both only schedule a drain of the buffer.
        this.scheduleDrain();
    }

    /**
     * Closes the stream with the error that ended the device's link or its last indication.
     */
    public void invalidate(Error error) {
        super.closed(this, error);
    }
}
