/*
 * Tracks per-device flags on the GATT server side and, after each change, encodes them into a
 * one-byte array and pushes it, with the device it concerns, to the GattServerEvents listener,
 * which is held weakly. Each mutator sets one flag, then sends the full state rather than just the
 * change.
 */
package com.lantavel.hype.drivers.bluetooth.gatt;

import android.bluetooth.BluetoothDevice;

import java.lang.ref.WeakReference;

final class DeviceState {
    /**
     * A new state starts enabled and nothing else, so a first subscribe sends 3 (bits 0 and 1) and
     * a later disable sends 2.
     */
    private boolean enabled = true;
    private boolean subscribed = false;
    private boolean notifying = false;
    private boolean pending = false;
    private boolean closed = false;
    private WeakReference listenerRef;

    public DeviceState(GattServerEvents gattServerEvents) {
        this.listenerRef = new WeakReference(gattServerEvents);
    }

    // Packs the flags into one byte: bit 0 enabled, bit 1 subscribed, bit 2 notifying.
    private void sendState(BluetoothDevice bluetoothDevice) {
        byte[] state = {(byte) ((((byte) (0 | (this.enabled ? 1 : 0))) | (this.subscribed ? 2 : 0)) | (this.notifying ? 4 : 0))};
        ((GattServerEvents) this.listenerRef.get()).onStateUpdated(bluetoothDevice, state);
    }

    public final void subscribe(BluetoothDevice bluetoothDevice) {
        this.subscribed = true;
        sendState(bluetoothDevice);
    }

    public final void unsubscribe(BluetoothDevice bluetoothDevice) {
        this.subscribed = false;
        sendState(bluetoothDevice);
    }

    public final void setNotifying(BluetoothDevice bluetoothDevice) {
        this.notifying = true;
        sendState(bluetoothDevice);
    }

    public final void disable(BluetoothDevice bluetoothDevice) {
        this.enabled = false;
        sendState(bluetoothDevice);
    }
}
