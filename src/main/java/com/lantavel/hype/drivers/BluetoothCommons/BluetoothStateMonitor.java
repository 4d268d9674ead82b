/*
 * Process-wide singleton that watches Bluetooth adapter state and passes changes on to listeners.
 * startMonitoring registers an AdapterStateReceiver for ACTION_STATE_CHANGED. That receiver calls
 * onStarted or onStopped here, and each queues one task per registered listener on BLE's
 * single-thread executor. A listener added after a change hears only later changes.
 */
package com.lantavel.hype.drivers.BluetoothCommons;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.lantavel.hype.TransportType;
import com.lantavel.hype.drivers.GattServiceHelper;
import com.lantavel.hype.drivers.ReceiverDriver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class BluetoothStateMonitor extends ReceiverDriver {
    /**
     * Created lazily by whichever static method runs first.
     */
    private static BluetoothStateMonitor instance;

    private static BluetoothStateMonitor getInstance() {
        if (instance == null) {
            instance = new BluetoothStateMonitor();
        }
        return instance;
    }

    private List listeners;

    private AdapterStateReceiver receiver;

    @Override
    protected final BroadcastReceiver createReceiver() {
        // One receiver per monitor, so repeated calls hand back the same instance that register
        // passes to the Context.
        if (receiver == null) {
            receiver = new AdapterStateReceiver(this);
        }
        return receiver;
    }

    @Override
    protected final IntentFilter createIntentFilter() {
        return new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    private List getListeners() {
        if (listeners == null) {
            listeners = new ArrayList();
        }
        return listeners;
    }

    public static void startMonitoring(Context context) {
        getInstance().register(context);
    }

    /**
     * contains uses equals, so a listener equal to one already present is not added twice and gets
     * one task per change.
     */
    public static void addListener(BluetoothStateListener listener) {
        List listeners = getInstance().getListeners();
        if (listeners.contains(listener)) {
            return;
        }

        getInstance().getListeners().add(listener);
    }

    /**
     * Removing a listener that is not present leaves the list unchanged.
     */
    public static void removeListener(BluetoothStateListener listener) {
        getInstance().getListeners().remove(listener);
    }

    @Override
    public final void onStarted() {
        // Each listener gets its own task on BLE's shared executor, so notifications run in order
        // off the broadcast thread.
        Iterator iterator = getListeners().iterator();
        while (iterator.hasNext()) {
            BluetoothStateListener listener = (BluetoothStateListener) iterator.next();

            // The executor is BLE's, shared with every other caller that passes that transport
            // type, so their tasks queue together.
            GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothLowEnergy).execute(new StateOnAvailableTask(this, listener));
        }
    }

    @Override
    public final void onStopped() {
        // Mirrors onStarted: each listener gets a StateOnUnavailableTask on the same BLE executor,
        // so an unavailable notice queues behind any pending available notices.
        Iterator iterator = getListeners().iterator();
        while (iterator.hasNext()) {
            BluetoothStateListener listener = (BluetoothStateListener) iterator.next();

            GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothLowEnergy).execute(new StateOnUnavailableTask(this, listener));
        }
    }
}
