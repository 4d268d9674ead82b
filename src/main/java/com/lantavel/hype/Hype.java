package com.lantavel.hype;

import android.content.Context;

/**
 * Static facade. Every call forwards to the HypeCore singleton. Most are synchronized on the Hype
 * class, but the setters are not.
 */
public class Hype {
    /**
     * Helper value to represent the default user identifier.
     */
    public static final int DefaultUserIdentifier = -1;

    /**
     * This class is uninstantiable.
     */
    private Hype() {}

    /**
     * Returns the current state of the SDK.
     */
    public synchronized static State getState() {
        return HypeCore.getInstance().getState();
    }

    /**
     * Returns the host instance.
     */
    public synchronized static Instance getHostInstance() {
        return HypeCore.getInstance().getCurrentInstance();
    }

    /**
     * Sets user application context in Hype engine
     */
    public synchronized static void setContext(Context ctx) {
        HypeCore.getInstance().setContext(ctx);
    }

    /**
     * Sets transport type
     */
    public static void setTransportType(int type) {
        HypeCore.getInstance().setTransportType(type);
    }

    /**
     * Sets user identifier
     */
    public static void setUserIdentifier(int userIdentifier) {
        HypeCore.getInstance().setUserIdentifier(userIdentifier);
    }

    /**
     * Sets app identifier
     */
    public static void setAppIdentifier(String appIdentifier) {
        HypeCore.getInstance().setAppIdentifier(appIdentifier);
    }

    /**
     * Sets domestic instance announcement
     */
    public static void setAnnouncement(byte[] announcement) {
        HypeCore.getInstance().setAnnouncement(announcement);
    }

    /**
     * Adds message observer
     *
     * @param observer Message observer
     */
    public static synchronized void addMessageObserver(MessageObserver observer) {
        HypeCore.getInstance().addMessageObserver(observer);
    }

    /**
     * Removes message observer
     *
     * @param observer Message observer
     */
    public static synchronized void removeMessageObserver(MessageObserver observer) {
        HypeCore.getInstance().removeMessageObserver(observer);
    }

    /**
     * Adds network observer
     *
     * @param observer Network observer
     */
    public static synchronized void addNetworkObserver(NetworkObserver observer) {
        HypeCore.getInstance().addNetworkObserver(observer);
    }

    /**
     * Removes network observer
     *
     * @param observer Network observer
     */
    public static synchronized void removeNetworkObserver(NetworkObserver observer) {
        HypeCore.getInstance().removeNetworkObserver(observer);
    }

    /**
     * Adds state observer
     *
     * @param observer State observer
     */
    public static synchronized void addStateObserver(StateObserver observer) {
        HypeCore.getInstance().addStateObserver(observer);
    }

    /**
     * Removes state observer
     *
     * @param observer State observer
     */
    public static synchronized void removeStateObserver(StateObserver observer) {
        HypeCore.getInstance().removeStateObserver(observer);
    }

    /**
     * Resolves the given instance
     */
    public static synchronized void resolve(Instance instance) {
        HypeCore.getInstance().resolve(instance);
    }

    /**
     * Starts HypeCore engine and thus Hype SDK
     */
    public static synchronized void start() {
        HypeCore.getInstance().start();
    }

    /**
     * Stops HypeCore engine and thus Hype SDK
     */
    public static synchronized void stop() {
        HypeCore.getInstance().stop();
    }

    /**
     * Sends message to a remote instance (reliable mode defaults to false)
     */
    public static synchronized Message send(byte[] data, Instance instance) {
        return send(data, instance, false);
    }

    /**
     * Sends message to a remote instance
     */
    public static synchronized Message send(byte[] data, Instance instance, boolean reliable) {
        return HypeCore.getInstance().send(data, instance, reliable);
    }
}
