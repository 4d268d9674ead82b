package com.lantavel.hype.drivers.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import java.util.UUID;

/**
 * The GATT service both sides share. The read characteristic carries the reliable stream from the
 * server to the client (indications) and the write characteristic the other way; the control
 * characteristic carries the handshake and the server's flag byte; the notify and
 * write-without-response characteristics belong to the unreliable channel. The service and
 * service data values are static, so scanners and advertisers agree without an instance.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class GattProfile {
    // Advertised and scanned for; every characteristic lives in this service.
    private static final String SERVICE_UUID = "f06a2ce2-d861-4eda-aebe-e301b0acf203";
    // A 16-bit UUID, so the service data fits the 31-byte advertising payload.
    private static final String SERVICE_DATA_UUID = "0000a7e1-0000-1000-8000-00805f9b34fb";
    // Announced as service data; scanners compare its first 4 bytes.
    private static final byte[] SERVICE_DATA = {0x48, 0x59, 0x50, 0x45};
    private static final UUID READ_UUID = UUID.fromString("1f35350a-e6f2-441d-ae0c-e3d55e7bca92");
    private static final UUID WRITE_UUID = UUID.fromString("65c2d00c-5f1b-4420-bcd8-799a41cef253");
    private static final UUID CONTROL_UUID = UUID.fromString("2bc2ef1b-b937-4b27-a055-febdfd8bdb6a");
    private static final UUID NOTIFY_UUID = UUID.fromString("19df633e-b8e7-4b61-bca4-6576a4bb7c75");
    private static final UUID WRITE_NO_RESPONSE_UUID = UUID.fromString("07a8578a-0523-479d-9f46-51c6a3539da6");
    // The client characteristic configuration descriptor, written by a client to subscribe.
    private static final UUID CONFIGURATION_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothGattService service;
    private BluetoothGattCharacteristic readCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic controlCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic writeNoResponseCharacteristic;

    public static String getServiceUuid() {
        return SERVICE_UUID;
    }

    public static String getServiceDataUuid() {
        return SERVICE_DATA_UUID;
    }

    public static byte[] getServiceData() {
        return SERVICE_DATA;
    }

    // Characteristics that indicate or notify get their own configuration descriptor.
    private static BluetoothGattCharacteristic newCharacteristic(UUID uuid, int properties, int permissions) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, permissions);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_NOTIFY)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIGURATION_UUID, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    /**
     * Built once with all five characteristics; the same object is added to the GATT server.
     */
    public BluetoothGattService getService() {
        if (this.service == null) {
            this.service = new BluetoothGattService(UUID.fromString(SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            this.service.addCharacteristic(this.getReadCharacteristic());
            this.service.addCharacteristic(this.getWriteCharacteristic());
            this.service.addCharacteristic(this.getControlCharacteristic());
            this.service.addCharacteristic(this.getNotifyCharacteristic());
            this.service.addCharacteristic(this.getWriteNoResponseCharacteristic());
        }
        return this.service;
    }

    public BluetoothGattCharacteristic getReadCharacteristic() {
        if (this.readCharacteristic == null) {
            this.readCharacteristic = newCharacteristic(READ_UUID, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
        }
        return this.readCharacteristic;
    }

    public BluetoothGattCharacteristic getWriteCharacteristic() {
        if (this.writeCharacteristic == null) {
            this.writeCharacteristic = newCharacteristic(WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        }
        return this.writeCharacteristic;
    }

    public BluetoothGattCharacteristic getControlCharacteristic() {
        if (this.controlCharacteristic == null) {
            this.controlCharacteristic = newCharacteristic(CONTROL_UUID, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
        }
        return this.controlCharacteristic;
    }

    public BluetoothGattCharacteristic getNotifyCharacteristic() {
        if (this.notifyCharacteristic == null) {
            this.notifyCharacteristic = newCharacteristic(NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        }
        return this.notifyCharacteristic;
    }

    public BluetoothGattCharacteristic getWriteNoResponseCharacteristic() {
        if (this.writeNoResponseCharacteristic == null) {
            this.writeNoResponseCharacteristic = newCharacteristic(WRITE_NO_RESPONSE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        }
        return this.writeNoResponseCharacteristic;
    }

    public BluetoothGattDescriptor getReadDescriptor() {
        return this.getReadCharacteristic().getDescriptor(CONFIGURATION_UUID);
    }

    public BluetoothGattDescriptor getControlDescriptor() {
        return this.getControlCharacteristic().getDescriptor(CONFIGURATION_UUID);
    }

    public BluetoothGattDescriptor getNotifyDescriptor() {
        return this.getNotifyCharacteristic().getDescriptor(CONFIGURATION_UUID);
    }
}
