/*
 * Runnable that tells each network observer of the core that an instance failed to resolve,
 * passing the error.
 */
package com.lantavel.hype;

import java.util.ArrayList;
import java.util.List;

final class InstanceFailResolvingNotifier implements Runnable
{
    private Instance instance;
    private Error error;
    private HypeCore core;

    InstanceFailResolvingNotifier(HypeCore core, Instance instance, Error error)
    {
        this.core = core;
        this.instance = instance;
        this.error = error;
    }

    @Override
    public final void run()
    {
        // A copy of the observer list is iterated, so observers added or removed during a callback
        // do not disturb this loop.
        List<NetworkObserver> observers = new ArrayList<>(this.core.getNetworkObservers());
        for (NetworkObserver observer : observers) {
            observer.onHypeInstanceFailResolving(this.instance, this.error);
        }
    }
}
