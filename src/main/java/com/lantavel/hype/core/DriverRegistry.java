package com.lantavel.hype.core;

import com.lantavel.hype.drivers.wifi.RunnableDriver;

public class DriverRegistry {
    private static DriverRegistry instance;
    private RunnableDriver driver;

    /**
     * Creates one shared registry on the first call and returns that same instance afterwards.
     */
    public static DriverRegistry getInstance() {
        if (DriverRegistry.instance == null)
            DriverRegistry.instance = new DriverRegistry();
        return DriverRegistry.instance;
    }

    /**
     * Returns false until a driver has been set; after that, the driver's peer status decides.
     */
    public boolean isReady() {
        if (driver == null)
            return false;
        return driver.hasPeers();
    }

    public void setDriver(RunnableDriver driver) {
        this.driver = driver;
    }
}
