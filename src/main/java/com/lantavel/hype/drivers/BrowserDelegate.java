package com.lantavel.hype.drivers;

import com.lantavel.hype.Error;

/**
 * Browser events. onBrowserStateChanged, onAdapterReady and onPermissionRequired carry no sender, so a
 * delegate shared by several browsers cannot tell which one fired.
 */
public interface BrowserDelegate {
    /***
     * This message is sent to the delegate when the browser starts.
     * @param sender the +Browser+ instance
    */
    public void onStarted(Browser sender);

    /***
     * This message is sent to the delegate when the browser stops.
     * @param err error that caused the browser to stop, or null for a normal stop.
    */
    public void onStopped(Browser sender, Error err);

    /***
     * This message is sent to the delegate when the browser fails to start.
     * @param err error that caused the browser to not start.
     */
    public void onFailedStarting(Browser sender, Error err);

    /***
     * This message is sent to the delegate when the browser discovers a provider
     * @param peer Provider that was found.
     */
    public void onProviderFound(Browser sender, Provider peer);

    /***
     * This message is sent to the delegate when the browser fails connecting to a provider.
     * @param peer peer for which a connection could not be established.
     * @param err error that caused the connection to not be established.
     */
    public void onProviderFailed(Browser sender, Provider peer, Error err);

    /***
     * This message is sent to the delegate when the browser's state changes.
    */
    public void onBrowserStateChanged();

    /***
     * This message is sent to the delegate when the browser's adapter is ready again.
    */
    public void onAdapterReady();

    /***
     * This message is sent when the browser needs a permission that it has not been granted.
    */
    public void onPermissionRequired(String permission);
}
