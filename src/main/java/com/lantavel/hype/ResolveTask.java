/*
 * Runnable that asks the bridge to resolve a remote instance, passing the instance's identifier
 * rather than the instance itself.
 */
package com.lantavel.hype;

final class ResolveTask implements Runnable {
    private Instance instance;
    private Bridge bridge;

    ResolveTask(Bridge bridge, Instance instance) {
        this.bridge = bridge;
        this.instance = instance;
    }

    @Override
    public final void run() {
        this.bridge.resolve(this.instance.getIdentifier());
    }
}
