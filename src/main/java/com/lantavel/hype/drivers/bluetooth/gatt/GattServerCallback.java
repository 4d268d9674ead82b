/*
 * Receives the platform's GATT server events and wraps each one in a small Runnable task for the
 * BLE transport's executor, where the task calls the matching GattServerListener method. The
 * listener is set through setCallback and is read back on every event and again when each task
 * runs. Each event method first calls the base class, then drops the event if no listener is
 * reachable, and otherwise captures its arguments in a task object.
 */
package com.lantavel.hype.drivers.bluetooth.gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;
import com.lantavel.hype.TransportType;
import com.lantavel.hype.drivers.GattServiceHelper;

import java.lang.ref.WeakReference;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
final class GattServerCallback extends BluetoothGattServerCallback {
    /**
     * Only a weak reference is kept, so the listener can be garbage collected if no other object
     * holds it. From then on getCallback returns null and events are dropped.
     */
    private WeakReference callbackRef;

    GattServerCallback() {
    }

    /**
     * Returns null both before setCallback is called and after the referent has been collected,
     * and every event method checks for that before queueing a task.
     */
    final GattServerListener getCallback() {
        return this.callbackRef == null ? null : (GattServerListener) this.callbackRef.get();
    }

    /**
     * Each call replaces the reference, so only the latest listener receives tasks that run
     * afterwards, including tasks queued before the change.
     */
    public final void setCallback(GattServerListener callback) {
        this.callbackRef = new WeakReference(callback);
    }

    @Override
    public final void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        super.onConnectionStateChange(device, status, newState);
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        StringBuilder stringBuilder = new StringBuilder(" onConnectionStateChange status: ");
        stringBuilder.append(status);
        stringBuilder.append(" newState ");
        stringBuilder.append(newState);
        // A null listener means the event is discarded rather than queued, so events arriving
        // before setCallback are lost.
        if (this.getCallback() == null) {
            return;
        }
        // Every event goes through the BLE transport's single-thread executor, so the tasks here
        // run one after another, off the binder thread that delivered the callback.
        GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothLowEnergy).execute(new ConnectionStateTask(this, status, newState, device));
    }

    @Override
    public final void onServiceAdded(int status, BluetoothGattService service) {
        super.onServiceAdded(status, service);
        LogLevel logLevel = LogLevel.LevelInfo;
        LogLayer logLayer = LogLayer.LayerDrivers;
        if (this.getCallback() == null) {
            return;
        }
        // ServiceAddedTask turns the status into a call to onServiceAdded or to
        // onServiceAddFailed.
        GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothLowEnergy).execute(new ServiceAddedTask(this, status, service));
    }

    @Override
    public final void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
        if (this.getCallback() == null) {
            return;
        }

        // Read requests carry a requestId that the listener must answer, and the task takes its
        // arguments in the order device, requestId, offset, characteristic.
        GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothLowEnergy).execute(new CharacteristicReadTask(this, device, requestId, offset, characteristic));
    }

    @Override
    public final void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite,
                                                   boolean responseNeeded, int offset, byte[] value) {
        super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
        if (this.getCallback() == null) {
            return;
        }
        // The constructor takes responseNeeded and value before requestId and puts device near the
        // end, unlike the platform's order, so the order here must match CharacteristicWriteTask's
        // constructor exactly.
        GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothLowEnergy).execute(new CharacteristicWriteTask(this, responseNeeded, value, requestId, offset, characteristic, device, preparedWrite));
    }

    @Override
    public final void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
        super.onDescriptorReadRequest(device, requestId, offset, descriptor);
        if (this.getCallback() == null) {
            return;
        }
        // The listener answers requestId, as for characteristic reads.
        GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothLowEnergy).execute(new DescriptorReadTask(this, device, requestId, offset, descriptor));
    }

    @Override
    public final void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded,
                                               int offset, byte[] value) {
        super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
        if (this.getCallback() == null) {
            return;
        }
        // DescriptorWriteTask takes device first, then responseNeeded before value, which is a
        // different order from the characteristic write task.
        GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothLowEnergy).execute(new DescriptorWriteTask(this, device, responseNeeded, value, requestId, offset, descriptor, preparedWrite));
    }

    @Override
    public final void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
        super.onExecuteWrite(device, requestId, execute);
        if (this.getCallback() == null) {
            return;
        }
        // The task itself chooses between committing and aborting the prepared writes, based on
        // execute.
        GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothLowEnergy).execute(new ExecuteWriteTask(this, execute, device, requestId));
    }

    @Override
    public final void onNotificationSent(BluetoothDevice device, int status) {
        super.onNotificationSent(device, status);
        if (this.getCallback() == null) {
            return;
        }
        // The task splits on status into a call to onNotificationSent or to onNotificationFailed.
        GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothLowEnergy).execute(new NotificationSentTask(this, status, device));
    }

    @Override
    public final void onMtuChanged(BluetoothDevice device, int mtu) {
        super.onMtuChanged(device, mtu);
        if (this.getCallback() == null) {
            return;
        }
        // The new mtu is passed through unchanged, and this class does not store it.
        GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothLowEnergy).execute(new MtuChangedTask(this, mtu, device));
    }
}
