/*
 * Joins one Bluetooth link's reader and writer streams into a single channel; all behaviour comes
 * from ChannelBase.
 */
package com.lantavel.hype.drivers.bluetooth;

import com.lantavel.hype.drivers.Commons.ChannelBase;
import com.lantavel.hype.drivers.InputStream;
import com.lantavel.hype.drivers.OutputStream;

public final class BluetoothChannel extends ChannelBase {

	public BluetoothChannel(String identifier, int transportType, InputStream reader, OutputStream writer) {
		// Passes true as the final base-class flag, the same value GattStreamPair passes.
		super(identifier, transportType, reader, writer, true);
	}
}
