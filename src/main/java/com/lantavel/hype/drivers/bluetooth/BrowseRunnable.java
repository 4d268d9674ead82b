package com.lantavel.hype.drivers.bluetooth;

import com.lantavel.hype.ErrorCode;

/**
 * One discovery step, posted by scheduleBrowse.
 */
final class BrowseRunnable implements Runnable {

	private BluetoothBrowser browser;

	BrowseRunnable(BluetoothBrowser browser) {
		this.browser = browser;
	}

	@Override
	public final void run() {

		// Discovery waits while any connector is queued, since scanning disrupts connection setup.
		if (browser.getConnectQueue().size() > 0) {
			// A device is connecting
			return;
		}

		if (browser.getScanner().isDiscovering()) {
			return;
		}

		// A failed start tears the browser down through tearDown().
		if (!browser.startDiscovery()) {
			com.lantavel.hype.Error error = new com.lantavel.hype.Error(ErrorCode.AdapterDisabled, "Adapter failed browsing", "", "");
			browser.tearDown();
		}
	}
}
