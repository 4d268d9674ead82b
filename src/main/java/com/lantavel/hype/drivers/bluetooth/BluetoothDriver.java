/*
 * Builds the classic Bluetooth driver. The constructor starts BluetoothStateMonitor, which the
 * browser joins as a listener. The advertiser and browser are each created on their first request
 * with this driver as their delegate, and the same instance is returned afterwards.
 */
package com.lantavel.hype.drivers.bluetooth;

import android.content.Context;

import com.lantavel.hype.TransportType;
import com.lantavel.hype.drivers.Advertiser;
import com.lantavel.hype.drivers.BluetoothCommons.BluetoothStateMonitor;
import com.lantavel.hype.drivers.Browser;
import com.lantavel.hype.drivers.Commons.BaseDriver;
import com.lantavel.hype.drivers.Driver;

public final class BluetoothDriver extends BaseDriver implements Driver {

	private Advertiser advertiser;
	private Browser browser;

	public BluetoothDriver(String identifier, Context context) {
		// The transport type is fixed here and passed on to the advertiser and browser.
		super(identifier, TransportType.BluetoothClassic, context);
		BluetoothStateMonitor.startMonitoring(context);
	}

	@Override
	public final Advertiser getAdvertiser() {

		if (advertiser == null) {
			advertiser = new BluetoothAdvertiser(getIdentifier(), this.getTransportType(), getContext());
			advertiser.setDelegate(this);
		}

		return advertiser;
	}

	@Override
	public final Browser getBrowser() {

		if (browser == null) {
			browser = new BluetoothBrowser(getIdentifier(), this.getTransportType(), getContext());
			browser.setDelegate(this);
		}

		return browser;
	}
}
