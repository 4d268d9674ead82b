/*
 * Runnable that tells each network observer of the core that an instance was lost, with the error.
 */
package com.lantavel.hype;

import java.util.ArrayList;
import java.util.List;

final class InstanceLostNotifier implements Runnable
{
    private Error error;
    private Instance instance;
    private HypeCore core;

    InstanceLostNotifier(HypeCore core, Instance instance, Error error)
    {
        this.core = core;
        this.instance = instance;
        this.error = error;
    }

    @Override
    public final void run()
    {
        // The observers are copied first, so a callback that adds or removes observers leaves this
        // loop unchanged.
        List<NetworkObserver> observers = new ArrayList<>(this.core.getNetworkObservers());
        for (NetworkObserver observer : observers) {
            observer.onHypeInstanceLost(this.instance, this.error);
        }
    }
}
