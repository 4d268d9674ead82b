package com.lantavel.hype;

/**
 * Runnable that reports a stop, with its error, to the delegate.
 */
final class ErrorNotifier implements Runnable
{
    private Bridge bridge;
    private Error error;

    ErrorNotifier(Bridge bridge, Error error)
    {
        this.bridge = bridge;
        this.error = error;
    }

    @Override
    public final void run()
    {
        this.bridge.getDelegate().onStop(this.error);
    }
}
