/*
 * Holds one peer's Wi-Fi network: its SSID, passphrase, group owner address, an enabled flag and
 * two State values. It can be built from typed values or from strings. It lazily builds the
 * WifiConfiguration that WifiConnector adds and enables. toMap writes the fields as strings under
 * short keys.
 */
package com.lantavel.hype.drivers.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.p2p.WifiP2pDevice;

import com.lantavel.hype.State;

import java.util.HashMap;

/**
 * Class responsible for define, set and get the WiFi network.
 */
public final class WifiNetwork {

	/**
	 * Wi-Fi net work SSID
	 */
	private String ssid;

	/**
	 * Peer Android device of this network
	 */
	private WifiP2pDevice device;

	/**
	 * IP address of the group owner
	 */
	private String ownerAddress;

	/**
	 * Wi-Fi password
	 */
	private String psk;

	private boolean enabled;

	private State primaryState;
	
	private State secondaryState;
	
	private int networkId;
 	private WifiConfiguration configuration;

	public WifiNetwork(WifiP2pDevice device, String ssid, String psk, String ownerAddress,
			boolean enabled, State primaryState, State secondaryState) {
		String address = device.deviceAddress;
		this.device = device;
		this.ssid = ssid;
		this.psk = psk;
		this.ownerAddress = ownerAddress;
		this.enabled = enabled;
		this.primaryState = primaryState;
		this.secondaryState = secondaryState;
		// -1 means no system network id yet; WifiConnector.connect sets the real id after
		// addNetwork succeeds.
		this.networkId = -1;
	}

	public WifiNetwork(WifiP2pDevice device, String ssid, String psk, String ownerAddress,
			String enabled, String primaryState, String secondaryState) {
		String address = device.deviceAddress;
		this.device = device;
		this.ssid = ssid;
		this.psk = psk;
		this.ownerAddress = ownerAddress;
		// Only the string "0" means disabled; any other value means enabled, which matches the
		// "0"/"1" that toMap writes.
		if (enabled.equalsIgnoreCase("0")) {
			this.enabled = false;
		} else {
			this.enabled = true;
		}
		// Each state string is used as an index into State.values(). A non-number throws
		// NumberFormatException, and an out-of-range number throws ArrayIndexOutOfBoundsException.
		this.primaryState = State.values()[Integer.parseInt(primaryState)];
		this.secondaryState = State.values()[Integer.parseInt(secondaryState)];
	}
	public final boolean isEnabled() {
		return enabled;
	}
	public final String getSsid() {
		return ssid;
	}
	public final WifiP2pDevice getDevice() {
		return device;
	}
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public final State getSecondaryState() {
		return secondaryState;
	}
	public final void setNetworkId(int networkId) {
		this.networkId = networkId;
	}

	public final void setPrimaryState(State primaryState) {
		this.primaryState = primaryState;
	}
	public final WifiConfiguration getConfiguration() {
		// Built once and cached. SSID and key are wrapped in double quotes, the form
		// WifiConfiguration uses for text values, so Home becomes "Home".
		if (configuration == null) {
			configuration = new WifiConfiguration();
			configuration.SSID = String.format("\"%s\"", ssid);
			configuration.preSharedKey = String.format("\"%s\"", psk);
		}
		return configuration;
	}
	/**
	 * enabled is written as "1" or "0", and the states through getValue().
	 */
	public final HashMap toMap() {
		HashMap output = new HashMap();
		output.put("ID", ssid);
		output.put("PS", psk);
		output.put("IK", ownerAddress);
		output.put("AS", String.valueOf(primaryState.getValue()));
		output.put("BS", String.valueOf(secondaryState.getValue()));
		if (enabled)  {
			output.put("iCTP", "1");
		} else {
			output.put("iCTP", "0");
		}
		return output;
	}
}
