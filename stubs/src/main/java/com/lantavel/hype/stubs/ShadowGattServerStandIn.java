package com.lantavel.hype.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in shadow for the two BluetoothGattServer calls Robolectric leaves undone. addService
 * answers onServiceAdded, as the stack does once the service is up; notifyCharacteristicChanged
 * (false under Robolectric) sends the characteristic's value to the device and answers
 * onNotificationSent once it is out. What was sent is kept, in order, for the peer a test plays;
 * the last server opened is the one that peer reaches.
 */
@Implements(BluetoothGattServer.class)
public class ShadowGattServerStandIn extends ShadowBluetoothGattServer {

    private static ShadowGattServerStandIn opened;

    // Characteristic and value of each notification or indication sent, oldest first
    private final List<Object[]> sent = new ArrayList<>();

    public static ShadowGattServerStandIn opened() {
        return opened;
    }

    @Resetter
    public static void reset() {
        opened = null;
    }

    // Robolectric hands the app's callback over when it opens the server
    @Override
    public void setGattServerCallback(BluetoothGattServerCallback callback) {
        super.setGattServerCallback(callback);
        opened = this;
    }

    @Implementation
    protected boolean addService(BluetoothGattService service) {
        boolean added = super.addService(service);
        this.getGattServerCallback().onServiceAdded(added ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE, service);
        return added;
    }

    @Implementation
    protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean confirm) {
        synchronized (this.sent) {
            this.sent.add(new Object[]{characteristic, characteristic.getValue().clone()});
        }
        // The confirm flag is ignored. This callback runs before the method returns, unlike
        // Android, where onNotificationSent arrives later from the stack.
        this.getGattServerCallback().onNotificationSent(device, BluetoothGatt.GATT_SUCCESS);
        return true;
    }

    /**
     * The values sent on the characteristic with this UUID, joined in order.
     */
    public byte[] sentOn(UUID uuid) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        synchronized (this.sent) {
            for (Object[] entry : this.sent) {
                if (((BluetoothGattCharacteristic) entry[0]).getUuid().equals(uuid)) {
                    joined.writeBytes((byte[]) entry[1]);
                }
            }
        }
        return joined.toByteArray();
    }
}
