/*
 * Builds the Bluetooth LE parts on demand: BaseDriver asks for the advertiser and browser when it
 * starts, stops or disposes, and the first call creates each one with this driver as owner and
 * delegate, so their started, stopped and failure events feed BaseDriver's state handling. Both
 * get the same cached profile and system BluetoothManager.
 */
package com.lantavel.hype.drivers.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import com.lantavel.hype.TransportType;
import com.lantavel.hype.drivers.Advertiser;
import com.lantavel.hype.drivers.BluetoothCommons.BluetoothStateMonitor;
import com.lantavel.hype.drivers.Browser;
import com.lantavel.hype.drivers.Commons.BaseDriver;
import com.lantavel.hype.drivers.Driver;

/**
 * Transport type 1. Starts the shared Bluetooth state monitor on construction and lazily creates
 * one advertiser and one browser, which share one GATT profile and the BluetoothManager.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class BluetoothLeDriver extends BaseDriver implements Driver {

    /**
     * Cached by the getters below; each is null until first asked for.
     */
    private Advertiser advertiser;
    private Browser browser;
    private GattProfile profile;
    private BluetoothManager bluetoothManager;
    // Skips found devices whose service data fails the prefix check. Held here because the
    // browser keeps it only weakly.
    private final ConnectionFilter filter = new ConnectionFilter() {
        @Override
        public boolean accepts() {
            return true;
        }
    };

    public BluetoothLeDriver(String identifier, Context context) {
        super(identifier, TransportType.BluetoothLowEnergy, context);
        // Monitoring begins when the driver is built, before any start call.
        BluetoothStateMonitor.startMonitoring(context);
    }

    private GattProfile getProfile() {
        if (this.profile == null) {
            this.profile = new GattProfile();
        }
        return this.profile;
    }

    private BluetoothManager getBluetoothManager() {
        if (this.bluetoothManager == null) {
            // Looked up once through the context given to BaseDriver and then reused.
            this.bluetoothManager = (BluetoothManager) this.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        }
        return this.bluetoothManager;
    }

    @Override
    public final Advertiser getAdvertiser() {
        if (this.advertiser == null) {
            this.advertiser = new BleAdvertiser(this, this.getBluetoothManager(), this.getTransportType(), this.getProfile(), this.getContext());
            // Without this delegate the advertiser's events would not reach BaseDriver, whose
            // isIdle check decides when the driver has stopped or failed.
            this.advertiser.setDelegate(this);
        }
        return this.advertiser;
    }

    @Override
    public final Browser getBrowser() {
        if (this.browser == null) {
            this.browser = new BleBrowser(this, this.getBluetoothManager(), this.getTransportType(), this.getProfile(), this.getContext(), this.filter);
            this.browser.setDelegate(this);
        }
        return this.browser;
    }
}
