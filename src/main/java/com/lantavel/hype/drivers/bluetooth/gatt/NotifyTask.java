package com.lantavel.hype.drivers.bluetooth.gatt;

import com.lantavel.hype.drivers.OutputStream;
import com.lantavel.hype.drivers.Provider;

/**
 * Tells one provider's output stream that the shared notification slot is free, so it can send its
 * next chunk.
 */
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
        OutputStream stream = provider.getTransport().getReliable().getOutputStream();
        com.lantavel.hype.drivers.ble.GattOutputStream outputStream = (com.lantavel.hype.drivers.ble.GattOutputStream)stream;
        outputStream.notifyReady();

    }
}
