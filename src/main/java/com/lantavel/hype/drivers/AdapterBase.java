/*
 * Adapter lifecycle callbacks that each concrete subclass must implement.
 */
package com.lantavel.hype.drivers;

public abstract class AdapterBase {

    public abstract void onStarted();

    public abstract void onStopped();

    public abstract void onFailed();

    public abstract void onNetworkAvailable();
}
