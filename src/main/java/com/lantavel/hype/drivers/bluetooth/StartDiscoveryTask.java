/*
 * Tells the receiver's listener, read from its weak reference when the task runs, that discovery
 * has started.
 */
package com.lantavel.hype.drivers.bluetooth;

final class StartDiscoveryTask implements Runnable {
  private BluetoothDiscoveryReceiver receiver;

  StartDiscoveryTask(BluetoothDiscoveryReceiver discoveryReceiver) {
    this.receiver = discoveryReceiver;
  }

  @Override
  public final void run() {
    ((DiscoveryListener) this.receiver.listener.get()).onDiscoveryStarted();
  }
}
