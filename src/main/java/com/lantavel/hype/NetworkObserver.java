package com.lantavel.hype;

/**
 * Interface tracking all the Hype instances network changes.
 */
public interface NetworkObserver {

    /**
     * Method called when a new Hype instance
     * is found.
     */
    void onHypeInstanceFound(Instance instance);

    /**
     * Method called when a Hype instance
     * lost. The reason is an error code explaining why
     * the Hype instance was lost.
     */
    void onHypeInstanceLost(Instance instance, Error reason);

    /**
     * Method called when a Hype instance
     * is resolved, i.e. is online and ready to receive
     * messages.
     */
    void onHypeInstanceResolved(Instance instance);

    /**
     * Method called when Hype fails to resolve
     * an instance. The reason is an error code explaining why
     * Hype couldn't resolve the instance.
     */
    void onHypeInstanceFailResolving(Instance instance, Error reason);
}
