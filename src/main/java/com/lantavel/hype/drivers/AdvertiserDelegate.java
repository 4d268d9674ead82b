package com.lantavel.hype.drivers;

import com.lantavel.hype.Error;

/**
 * Receives advertiser lifecycle and provider events. Every call passes the advertiser, so one
 * delegate can serve several advertisers.
 */
public interface AdvertiserDelegate {

    /**
     * This message is sent to the delegate when the advertiser starts.
     *
     * @param sender the +Advertiser+ instance
     */
    public void onStarted(Advertiser sender);

    /**
     * This message is sent to the delegate when the advertiser stops.
     *
     * @param err error that caused the advertiser to stop, or null for a normal stop
     */
    public void onStopped(Advertiser sender, Error err);

    /**
     * This message is sent to the delegate when the advertiser fails to start.
     *
     * @param err error that caused the advertiser to not start
     */
    public void onFailedStarting(Advertiser sender, Error err);

    /**
     * This message is sent to the delegate when the advertiser discovers a provider.
     *
     * @param sender advertiser sending this message
     * @param peer   Provider that was found
     */
    public void onProviderFound(Advertiser sender, Provider peer);

    /**
     * This message is sent to the delegate when the advertiser fails
     * to establish a connection to a provider.
     *
     * @param peer peer for which a connection couldn't be established
     * @param err  error that caused the connection to not be established
     */
    public void onProviderFailed(Advertiser sender, Provider peer, Error err);

    /**
     * This message is sent to the delegate when the advertiser's state changes.
     *
     * @param sender advertiser sending this message
     */
    public void onStateChanged(Advertiser sender);

    /**
     * This message is sent to the delegate when the advertiser's adapter is ready again.
     *
     * @param sender advertiser sending this message
     */
    public void onAdapterReady(Advertiser sender);
}
