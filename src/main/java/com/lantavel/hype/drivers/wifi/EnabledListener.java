/*
 * Callback interface through which the advertiser reports changes to its enabled flag.
 */
package com.lantavel.hype.drivers.wifi;

public interface EnabledListener {

    public void onEnabledChanged(boolean enabled);
}
