/*
 * Runnable that defers a send by replaying its stored arguments into the bridge's sendData when
 * executed.
 */
package com.lantavel.hype;

final class DataSendTask implements Runnable
{
    private Bridge bridge;
    private byte[] data;
    private boolean reliable;
    private int messageId;
    private Instance instance;

    DataSendTask(Bridge bridge, int messageId, byte[] data, Instance instance, boolean reliable)
    {
        this.bridge = bridge;
        this.messageId = messageId;
        this.data = data;
        this.instance = instance;
        this.reliable = reliable;
    }

    @Override
    public final void run()
    {
        // The bridge gets the instance's identifier, not the Instance itself, and the stored data
        // array reference is passed along as held.
        this.bridge.sendData(this.messageId, this.data, this.instance.getIdentifier(), this.reliable);
    }
}
