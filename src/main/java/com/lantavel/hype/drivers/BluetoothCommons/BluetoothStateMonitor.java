package com.lantavel.hype.drivers.BluetoothCommons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.lantavel.hype.drivers.GattServiceHelper;
import com.lantavel.hype.drivers.ReceiverDriver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Process-wide singleton that forwards Bluetooth adapter availability to registered listeners.
 */
public final class BluetoothStateMonitor extends ReceiverDriver {
    private static BluetoothStateMonitor instance;

    /**
     * Lazy creation without locking; concurrent first calls may build two instances.
     */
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
        // Reused so repeated createReceiver calls keep one AdapterStateReceiver and its remembered
        // state.
        if (receiver == null) {
            receiver = new AdapterStateReceiver(this);
        }
        return receiver;
    }

    @Override
    protected final IntentFilter createIntentFilter() {
        // Same action string as BluetoothAdapter.ACTION_STATE_CHANGED.
        return new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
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

    public static void addListener(BluetoothStateListener l) {
        List listeners = getInstance().getListeners();
        // Duplicates, by equals, are ignored so a listener is notified once per change.
        if (listeners.contains(l)) {
            return;
        }

        getInstance().getListeners().add(l);
    }

    public static void removeListener(BluetoothStateListener l) {
        getInstance().getListeners().remove(l);
    }

    @Override
    public final void onStarted() {
        // Each listener gets its own task on shared executor 1, so notifications run in order off
        // the broadcast thread.
        Iterator i = getListeners().iterator();
        while (i.hasNext()) {
            BluetoothStateListener l = (BluetoothStateListener) i.next();

            final Runnable task = new StateOnAvailableTask(this, l);

            // Id 1 is shared with any other caller of getSingleThreadExecutor(1), so their tasks
            // queue together.
            GattServiceHelper.getSingleThreadExecutor(1).execute(task);
        }
    }

    @Override
    public final void onStopped() {
        Iterator i = getListeners().iterator();
        while (i.hasNext()) {
            BluetoothStateListener l = (BluetoothStateListener) i.next();

            final Runnable task = new StateOnUnavailableTask(this, l);

            GattServiceHelper.getSingleThreadExecutor(1).execute(task);
        }
    }
}
