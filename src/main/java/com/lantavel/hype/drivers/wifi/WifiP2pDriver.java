package com.lantavel.hype.drivers.wifi;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;

import com.lantavel.hype.Error;
import com.lantavel.hype.TransportType;
import com.lantavel.hype.drivers.Advertiser;
import com.lantavel.hype.drivers.Browser;
import com.lantavel.hype.drivers.Commons.BaseDriver;
import com.lantavel.hype.drivers.Driver;
import com.lantavel.hype.drivers.net.WifiP2pMonitor;

import java.util.Map;

/**
 * Driver for providing support to WiFi direct networks
 */
public final class WifiP2pDriver extends BaseDriver implements Driver, EnabledListener, WifiAdapterListener {

	/**
	 * WiFi network advertiser
	 */
	private Advertiser advertiser;

	/**
	 * The WifiP2p browser companion
	 */
	private Browser browser;

	/**
	 * Android API specific class for handling Wi-Fi messages
	 */
	private WifiP2pManager p2pManager;

	/**
	 * Android API specific class for handling Wi-Fi channel.
	 */
	private WifiP2pManager.Channel channel;

	private boolean browserStopping;
	private boolean advertiserStopping;
	private WifiDirectReceiver receiver;

	/**
	 * Creating the channel here means the P2P manager and channel exist before any advertiser or
	 * browser is built.
	 */
	public WifiP2pDriver(String serviceUId, Context applicationContext) {
		super(serviceUId, TransportType.WifiDirect, applicationContext);
		WifiP2pMonitor.registerMonitor(applicationContext);
		getChannel();
	}
	@Override
	public final Advertiser getAdvertiser() {
		if (advertiser == null) {
			advertiser = new WifiDirectAdvertiser(getIdentifier(), getTransportType(), getContext(),
					getReceiver(), this);
			advertiser.setDelegate(this);

		}
		return advertiser;
	}
	@Override
	public final Browser getBrowser() {
		if (browser == null) {
			browser = new WifiDirectBrowser(getIdentifier(), getTransportType(), getContext(),
					getReceiver(), this);
			browser.setDelegate(this);
		}
		return browser;
	}
	private WifiDirectReceiver getReceiver() {
		if (receiver == null) {
			receiver =
					new WifiDirectReceiver(getManager(), getChannel(), getContext(), getTransportType());
		}
		return receiver;
	}
	private WifiP2pManager getManager() {
		if (p2pManager == null) {

			p2pManager = (WifiP2pManager) getContext()
					.getSystemService(Context.WIFI_P2P_SERVICE);
		}
		return p2pManager;
	}
	/**
	 * The channel is tied to the main looper, so WifiP2pManager callbacks run on the main thread.
	 */
	private WifiP2pManager.Channel getChannel() {
		if (channel == null) {
			channel = getManager().initialize(getContext(), getContext().getMainLooper(),
					new ChannelDisconnectListener(this));
		}
		return channel;
	}
	@Override
	public final void start(Map configuration) {
		super.start(configuration);
	}
	@Override
	public final void stop() {
		browserStopping = false;
		advertiserStopping = false;
		super.stop();
	}
	/**
	 * Scanning stops advertising and marks it as stopping, so the advertiser's stop report is
	 * taken as the cue to let the browser connect instead of being passed on.
	 */
	@Override
	public final void setScanning(boolean isScanning) {
		if (isScanning) {
			advertiserStopping = true;
			getAdvertiser().stopAdvertising();
		} else {
			getAdvertiser().startAdvertising(null);
		}
	}
	/**
	 * While the browser is stopping after an enable change, its stop report is swallowed and only
	 * the flag is cleared.
	 */
	@Override
	public final void onStopped(Browser browser, Error error) {
		if (browserStopping) {
			browserStopping = false;
			getAdvertiser();
		} else {
			super.onStopped(browser, error);
		}
	}
	/**
	 * Enabling marks the browser as stopping and stops discovery; disabling restarts browsing.
	 */
	@Override
	public final void onEnabledChanged(boolean enabled) {
		if (enabled) {
			browserStopping = true;
			((WifiDirectBrowser) getBrowser()).stopDiscoverer();
		} else {
			getBrowser().startBrowsing(null);
		}
	}
	/**
	 * A stop during the scan hand-off isn't passed on; it readies the browser to connect.
	 */
	@Override
	public final void onStopped(Advertiser advertiser, Error error) {
		if (advertiserStopping) {
			advertiserStopping = false;
			((WifiDirectBrowser) this.getBrowser()).markReadyToConnect();
		} else {
			super.onStopped(advertiser, error);
		}
	}
}
