/*
 * Runnable that BluetoothStateMonitor.onStarted queues on BLE's executor to notify one listener.
 */
package com.lantavel.hype.drivers.BluetoothCommons;

final class StateOnAvailableTask implements Runnable {
    private BluetoothStateMonitor owner;
    private BluetoothStateListener listener;

    StateOnAvailableTask(BluetoothStateMonitor owner, BluetoothStateListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Runs on the executor thread, not the broadcast thread.
        listener.onAvailable();
    }
}
