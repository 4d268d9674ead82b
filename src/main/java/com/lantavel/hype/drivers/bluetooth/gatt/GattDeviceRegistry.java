/*
 * Keeps the GATT server's per-device bookkeeping in four lazily created maps: providers and their
 * DeviceState keyed by device address, devices keyed by provider identifier, and descriptor lists
 * under a caller-chosen key. addProvider fills both provider maps, registerDevice attaches the
 * DeviceState that getSession later finds, and removeProvider clears them together.
 */
package com.lantavel.hype.drivers.bluetooth.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;

import com.lantavel.hype.drivers.Provider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

final class GattDeviceRegistry {
    /**
     * Keyed by BluetoothDevice.getAddress(); one provider per address, the latest one added.
     */
    private HashMap providersByAddress;
    private HashMap devicesByIdentifier;
    private HashMap statesByAddress;
    /**
     * Each key holds every descriptor stored under it, in order, with duplicates included.
     */
    private HashMap descriptorsByKey;

    /**
     * Each map is created on first use, so no setup call is needed before any method.
     */
    private HashMap getDevicesByIdentifier() {
        if (this.devicesByIdentifier == null) {
            this.devicesByIdentifier = new HashMap();
        }
        return this.devicesByIdentifier;
    }

    private HashMap getProvidersByAddress() {
        if (this.providersByAddress == null) {
            this.providersByAddress = new HashMap();
        }
        return this.providersByAddress;
    }

    private HashMap getDescriptors() {
        if (this.descriptorsByKey == null) {
            this.descriptorsByKey = new HashMap();
        }
        return this.descriptorsByKey;
    }

    private HashMap getStatesByAddress() {
        if (this.statesByAddress == null) {
            this.statesByAddress = new HashMap();
        }
        return this.statesByAddress;
    }

    public final void storeDescriptor(String key, BluetoothGattDescriptor bluetoothGattDescriptor) {
        if (getDescriptors().containsKey(key)) {
            ((List) getDescriptors().get(key)).add(bluetoothGattDescriptor);
            return;
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(bluetoothGattDescriptor);
        getDescriptors().put(key, arrayList);
    }

    /**
     * A second provider for an address replaces the first in the address map, while the first
     * identifier still maps to the device until it is removed.
     */
    public final void addProvider(Provider provider, BluetoothDevice bluetoothDevice) {
        getDevicesByIdentifier().put(provider.getIdentifier(), bluetoothDevice);
        getProvidersByAddress().put(bluetoothDevice.getAddress(), provider);
    }

    /**
     * Registering an address again replaces its DeviceState with a fresh one, resetting its flags.
     */
    public final void registerDevice(BluetoothDevice bluetoothDevice, GattServerDriver gattServerDriver) {
        getStatesByAddress().put(bluetoothDevice.getAddress(), new DeviceState(gattServerDriver));
    }

    public final Provider getProvider(BluetoothDevice bluetoothDevice) {
        return (Provider) getProvidersByAddress().get(bluetoothDevice.getAddress());
    }

    /**
     * This is HashMap.values(), a live view, so later addProvider and removeProvider calls show
     * through it.
     */
    public final Collection getProviders() {
        return getProvidersByAddress().values();
    }

    public final DeviceState getSession(BluetoothDevice bluetoothDevice) {
        return (DeviceState) getStatesByAddress().get(bluetoothDevice.getAddress());
    }

    /**
     * An unregistered identifier is a no-op. Otherwise the identifier mapping is removed, and the
     * address mapping and the device's state too unless a newer provider holds the address.
     */
    public final void removeProvider(Provider provider) {
        BluetoothDevice bluetoothDevice;
        if ((bluetoothDevice = (BluetoothDevice) getDevicesByIdentifier().get(provider.getIdentifier())) != null) {
            // remove(key, value) deletes the entry only if it still maps to this provider: with A
            // and then B added for address X, removing A leaves X mapped to B and keeps X's state.
            boolean current = getProvidersByAddress().remove(bluetoothDevice.getAddress(), provider);
            getDevicesByIdentifier().remove(provider.getIdentifier());
            if (current) getStatesByAddress().remove(bluetoothDevice.getAddress());
        }
    }
}
