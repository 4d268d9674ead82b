/*
 * Runnable that tells each network observer of the core that an instance was resolved.
 */
package com.lantavel.hype;

import java.util.ArrayList;
import java.util.List;

final class InstanceResolvedNotifier implements Runnable
{
    private Instance instance;
    private HypeCore core;

    InstanceResolvedNotifier(HypeCore core, Instance instance)
    {
        this.core = core;
        this.instance = instance;
    }

    @Override
    public final void run()
    {
        // Iterating a copy keeps observers that change the list during a callback from affecting
        // this pass.
        List<NetworkObserver> observers = new ArrayList<>(this.core.getNetworkObservers());
        for (NetworkObserver observer : observers) {
            observer.onHypeInstanceResolved(this.instance);
        }
    }
}
