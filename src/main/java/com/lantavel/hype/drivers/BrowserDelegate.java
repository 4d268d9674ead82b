package com.lantavel.hype.drivers;

import com.lantavel.hype.Error;

/**
 * Browser events. onBrowsingStarted, onBrowsingStopped and onServiceLost2 carry no sender, so a
 * delegate shared by several browsers cannot tell which one fired.
 */
public interface BrowserDelegate {
    /***
     * This message is sent to the delegate when the browser starts.
     * @param sender the +Browser+ instance
    */
    public void onStarted(Browser sender);

    /***
     * This message is sent to the delegate when the browser fails to start.
     * @param err error that caused the browser to not start.
    */
    public void onStartFailed(Browser sender, Error err);

    /***
     * This message is sent to the delegate when the browser fails to stop.
     * @param err error that caused the browser to not stop.
     */
    public void onStopFailed(Browser sender, Error err);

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
     * This message is sent to the delegate when the browser has started a browsing round.
    */
    public void onBrowsingStarted();

    /***
     * This message is sent to the delegate when the browser has stopped a browsing round.
    */
    public void onBrowsingStopped();

    /***
     * This message is sent when the browser can no longer find a certain provider.
    */
    public void onServiceLost2(String key);
}
