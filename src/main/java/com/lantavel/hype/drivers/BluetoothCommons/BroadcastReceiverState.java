/*
 * Last adapter state AdapterStateReceiver acted on; UNKNOWN before the first broadcast.
 */
package com.lantavel.hype.drivers.BluetoothCommons;

enum BroadcastReceiverState {
    UNKNOWN, AVAILABLE, UNAVAILABLE
}
