/*
 * Callbacks the discovery receiver sends through its tasks: discovery start, each found device,
 * and discovery finish.
 */
package com.lantavel.hype.drivers.bluetooth;

import android.bluetooth.BluetoothDevice;

interface DiscoveryListener {
  void onDiscoveryStarted();
  void onDeviceFound(BluetoothDevice device);
  void onDiscoveryFinished();
}
