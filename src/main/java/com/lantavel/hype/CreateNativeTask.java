package com.lantavel.hype;

/**
 * Hands the network name, handle and payload to the bridge when run on an executor.
 */
final class CreateNativeTask implements Runnable {
    private String networkName;
    private long handle;
    private byte[] payload;
    private Bridge bridge;

    CreateNativeTask(Bridge bridge, String networkName, long handle, byte[] payload) {
        this.bridge = bridge;
        this.networkName = networkName;
        this.handle = handle;
        this.payload = payload;
    }

    @Override
    public final void run() {
        this.bridge.createNative(this.networkName, this.handle, this.payload);
    }
}
