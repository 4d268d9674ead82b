/*
 * Base for drivers driven by a broadcast receiver: subclasses supply the receiver and filter, and
 * register hands them to a Context once.
 */
package com.lantavel.hype.drivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public abstract class ReceiverDriver extends AdapterBase {
    private Context context;
    private boolean registered;

    public ReceiverDriver() {
        super();
    }

    protected abstract BroadcastReceiver createReceiver();
    protected abstract IntentFilter createIntentFilter();

    /* Methods */

    public synchronized final void register(Context context) {
        // The synchronized flag check makes later calls return at once, even with a different
        // Context, so the first Context is the one kept.
        if (registered) return;

        registered = true;

        this.context = context;
        BroadcastReceiver receiver = createReceiver();
        IntentFilter filter = createIntentFilter();

        context.registerReceiver(receiver, filter);
    }

    @Override
    public void onFailed() { }

    @Override
    public void onNetworkAvailable() { }


}
