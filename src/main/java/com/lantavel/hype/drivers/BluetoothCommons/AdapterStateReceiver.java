/*
 * Turns Bluetooth adapter broadcasts into driver start and stop calls, skipping repeats of the
 * last state seen. A broadcast is ignored when canUseBluetoothLe fails. Otherwise the adapter's
 * isEnabled decides, and onStarted or onStopped is called only when the result differs from the
 * stored state.
 */
package com.lantavel.hype.drivers.BluetoothCommons;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lantavel.hype.drivers.AdapterBase;
import com.lantavel.hype.drivers.GattServiceHelper;

import java.lang.ref.WeakReference;

public final class AdapterStateReceiver extends BroadcastReceiver {
    private BluetoothAdapter adapter;
    /**
     * Weak, so the receiver does not keep the driver reachable; once the driver is collected,
     * getDriver returns null and the call is skipped.
     */
    private WeakReference driverRef;
    private BroadcastReceiverState state;

    private AdapterBase getDriver() {
        if (driverRef == null) {
            return null;
        }
        return (AdapterBase) driverRef.get();
    }

    public AdapterStateReceiver(AdapterBase driver) {
        driverRef = new WeakReference(driver);
        state = BroadcastReceiverState.UNKNOWN;
    }

    public final void onReceive(Context context, Intent intent) {
        if (!GattServiceHelper.canUseBluetoothLe(context)) return;

        // Retrieves the adapter
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }

        // State starts UNKNOWN, so the first handled broadcast always fires. The state is stored
        // before the null driver check, so a later broadcast with the same enablement stays silent
        // even if no driver was notified.
        if (adapter.isEnabled() && state != BroadcastReceiverState.AVAILABLE) {
            state = BroadcastReceiverState.AVAILABLE;

            AdapterBase driver = getDriver();
            if (driver == null) return;

            driver.onStarted();
        } else if (!adapter.isEnabled() && state != BroadcastReceiverState.UNAVAILABLE) {
            state = BroadcastReceiverState.UNAVAILABLE;

            AdapterBase driver = getDriver();
            if (driver == null) return;

            driver.onStopped();
        }
    }
}
