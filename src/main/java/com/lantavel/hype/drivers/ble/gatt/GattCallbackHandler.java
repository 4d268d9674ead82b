/*
 * Receives the Android GATT client callbacks and relays connection state, service discovery,
 * characteristic writes and changes, descriptor writes and MTU changes as small Runnable tasks
 * submitted to the BLE transport's executor, so listener code runs there rather than on the
 * callback thread. The listener is held only weakly; each task reads it back through getListener,
 * except ConnectionStateTask, which receives it directly. Characteristic and descriptor reads,
 * RSSI, reliable-write completion and PHY events go no further than the superclass.
 */
package com.lantavel.hype.drivers.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;
import com.lantavel.hype.TransportType;
import com.lantavel.hype.drivers.GattServiceHelper;

import java.lang.ref.WeakReference;

public final class GattCallbackHandler extends BluetoothGattCallback {
    /**
     * A weak reference, so this callback does not keep the listener alive; once it is collected,
     * getListener returns null.
     */
    private WeakReference listenerRef;
    private int flags = 0;

    public GattCallbackHandler(GattListener gattListener) {
        this.listenerRef = new WeakReference(gattListener);
    }

    /**
     * Returns null if the reference is unset or the listener has been collected; only
     * onConnectionStateChange and DescriptorWriteTask check for that.
     */
    final GattListener getListener() {
        if (this.listenerRef == null) {
            return null;
        }
        return (GattListener) this.listenerRef.get();
    }

    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        StringBuilder sb = new StringBuilder(" onConnectionStateChange status: ");
        sb.append(status);
        sb.append(" newState ");
        sb.append(newState);
        GattListener listener;
        // With no listener, the state change is dropped here rather than queued.
        if ((listener = getListener()) == null) {
            LogLevel logLevel2 = LogLevel.LevelInfo;
            LogLayer logLayer2 = LogLayer.LayerDrivers;
            return;
        }
        // Every forwarded callback runs on the BLE transport's single-thread executor.
        GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothLowEnergy).execute(new ConnectionStateTask(this, status, newState, listener, gatt));
    }

    /**
     * On success, the task hands the listener gatt.getServices() when it runs; otherwise it passes
     * only the status.
     */
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothLowEnergy).execute(new ServicesDiscoveredTask(this, status, gatt));
    }

    /**
     * Read results are not forwarded; GattListener has no read callback.
     */
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
    }

    /**
     * Every write completion is queued, success or not; CharacteristicWriteTask chooses the
     * listener call.
     */
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothLowEnergy).execute(new CharacteristicWriteTask(this, status, gatt, characteristic));
    }

    /**
     * Indications and notifications from the remote side arrive here and reach the listener
     * without the gatt argument.
     */
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothLowEnergy).execute(new CharacteristicChangedTask(this, gatt, characteristic));
    }

    /**
     * Descriptor reads are not forwarded; GattListener has no matching callback.
     */
    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        StringBuilder sb = new StringBuilder("onDescriptorRead status: ");
        sb.append(status);
    }

    /**
     * Forwarded whatever the status; DescriptorWriteTask separates success from failure.
     */
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothLowEnergy).execute(new DescriptorWriteTask(this, status, gatt, descriptor));
    }

    public final void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        StringBuilder sb = new StringBuilder("onReliableWriteCompleted status: ");
        sb.append(status);
    }

    public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        StringBuilder sb = new StringBuilder("onReadRemoteRssi status: ");
        sb.append(status);
    }

    /**
     * The mtu value is passed on as given, whatever the status; MtuChangedTask picks the listener
     * call by status.
     */
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothLowEnergy).execute(new MtuChangedTask(this, status, gatt, mtu));
    }

    public final void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        super.onPhyUpdate(gatt, txPhy, rxPhy, status);
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        StringBuilder sb = new StringBuilder("onPhyUpdate txPhy: ");
        sb.append(txPhy);
        sb.append(" rxPhy:");
        sb.append(rxPhy);
        sb.append(" status: ");
        sb.append(status);
    }

    public final void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        super.onPhyRead(gatt, txPhy, rxPhy, status);
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        StringBuilder sb = new StringBuilder("onPhyRead txPhy: ");
        sb.append(txPhy);
        sb.append(" rxPhy:");
        sb.append(rxPhy);
        sb.append(" status: ");
        sb.append(status);
    }
}
