package com.lantavel.hype.drivers.Commons;

/**
 * Drains a buffered output stream on its transport's executor.
 */
final class DrainTask implements Runnable
{
    /**
     * Holds the stream until the task has run.
     */
    private BufferedOutputDriver stream;

    DrainTask(BufferedOutputDriver stream)
    {
        this.stream = stream;
    }

    @Override
    public final void run()
    {
        this.stream.drain();
    }
}
