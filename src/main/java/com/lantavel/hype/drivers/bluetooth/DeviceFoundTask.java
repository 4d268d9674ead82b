/*
 * Runs on the discovery executor and hands one found device to the receiver's listener, which is
 * read from the weak reference when the task runs.
 */
package com.lantavel.hype.drivers.bluetooth;

import android.bluetooth.BluetoothDevice;

final class DeviceFoundTask implements Runnable {
  private BluetoothDiscoveryReceiver receiver;

  private BluetoothDevice            device;
  private boolean                    hypeDevice;

  DeviceFoundTask(BluetoothDiscoveryReceiver receiver, BluetoothDevice foundDevice, boolean isHype) {
    this.receiver = receiver;

    this.device = foundDevice;
    this.hypeDevice = isHype;
  }

  @Override
  public final void run() {
    ((DiscoveryListener) this.receiver.listener.get()).onDeviceFound(this.device);
  }
}
