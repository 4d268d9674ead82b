package com.lantavel.hype;

import java.util.ArrayList;
import java.util.List;

/**
 * Runnable that passes an instance's resolving failure and its error to each network observer.
 */
final class InstanceFailResolvingNotifier implements Runnable
{
    private Instance instance;
    private Error error;
    private HypeCore registry;

    InstanceFailResolvingNotifier(HypeCore registry, Instance instance, Error error)
    {
        this.registry = registry;
        this.instance = instance;
        this.error = error;
    }

    @Override
    public final void run()
    {
        // Iterates over a copy of the observer list, which may change while the callbacks run, so
        // the loop stays consistent.
        List<NetworkObserver> observers = new ArrayList<>(this.registry.getNetworkObservers());
        for (NetworkObserver observer : observers) {
            observer.onHypeInstanceFailResolving(this.instance, this.error);
        }
    }
}
