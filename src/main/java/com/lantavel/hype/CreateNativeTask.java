package com.lantavel.hype;

/**
 * Hands the network name, userId and announcement to the bridge when run on an executor.
 */
final class CreateNativeTask implements Runnable {
    private String appId;
    private long userId;
    private byte[] announcement;
    private Bridge bridge;

    CreateNativeTask(Bridge bridge, String appId, long userId, byte[] announcement) {
        this.bridge = bridge;
        this.appId = appId;
        this.userId = userId;
        this.announcement = announcement;
    }

    @Override
    public final void run() {
        this.bridge.createNative(this.appId, this.userId, this.announcement);
    }
}
