/*
 * Tells one provider's output stream it may send again; GattServerDriver queues one such task per
 * provider each time the notification stream is freed.
 */
package com.lantavel.hype.drivers.bluetooth.gatt;

import com.lantavel.hype.drivers.Provider;
import com.lantavel.hype.drivers.ble.GattOutputStream;

final class NotifyTask implements Runnable{
    private GattServerDriver owner;
    private Provider provider;

    NotifyTask(GattServerDriver serverDriver,Provider provider) {
        super();
        owner = serverDriver;
        this.provider = provider;

    }

    @Override
    public void run() {
        ((GattOutputStream) provider.getTransport().getReliable().getOutputStream()).notifyReady();

    }
}
