/*
 * Tells the receiver's listener, read from its weak reference when the task runs, that discovery
 * has finished.
 */
package com.lantavel.hype.drivers.bluetooth;

final class FinishDiscoveryTask implements Runnable {
  private BluetoothDiscoveryReceiver receiver;

  FinishDiscoveryTask(BluetoothDiscoveryReceiver discoveryReceiver) {
    this.receiver = discoveryReceiver;
  }

  @Override
  public final void run() { ((DiscoveryListener) this.receiver.listener.get()).onDiscoveryFinished(); }
}
