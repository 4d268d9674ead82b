package com.lantavel.hype;

/**
 * Runnable that reports a failed start, with its error, to the delegate.
 */
final class FailStartingNotifier implements Runnable
{
    private Bridge bridge;
    private Error error;

    FailStartingNotifier(Bridge bridge, Error error)
    {
        this.bridge = bridge;
        this.error = error;
    }

    @Override
    public final void run()
    {
        // The error is passed on as given when the notifier was built; the delegate is read when
        // this runs.
        this.bridge.getDelegate().onFailStarting(this.error);
    }
}
