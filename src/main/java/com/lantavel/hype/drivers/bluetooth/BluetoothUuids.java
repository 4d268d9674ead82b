/*
 * Holds one fixed service UUID, parsed when the class loads.
 */
package com.lantavel.hype.drivers.bluetooth;

import java.util.UUID;

public final class BluetoothUuids {
	public static UUID SERVICE_UUID = UUID.fromString("B7912165-50E1-4EE0-9F33-835FE8D8DE1A");
}
