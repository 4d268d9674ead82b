/*
 * Runnable that calls onStart on the bridge's delegate, with no checks and no other state.
 */
package com.lantavel.hype;

final class DelegateStartedNotifier implements Runnable
{
    private Bridge bridge;

    DelegateStartedNotifier(Bridge bridge)
    {
        this.bridge = bridge;
    }

    @Override
    public final void run()
    {
        this.bridge.getDelegate().onStart();
    }
}
