package com.lantavel.hype.drivers;

final class DriverReadyTask implements Runnable {
    private DriverManager manager;
    private Driver driver;

    DriverReadyTask(DriverManager manager, Driver driver) {
        this.manager = manager;
        this.driver = driver;
    }

    /**
     * A driver whose adapter is ready again is started while the manager is Running. Otherwise the
     * readySuppressed flag makes the ready notice go out once. The listener is not null-checked.
     */
    @Override
    public final void run() {
        this.manager.getDriversByName().remove(this.driver.getIdentifier());
        if(this.manager.getState() == Driver.DriverState.Running) {
            this.driver.start(this.manager.options);
        } else if(!this.manager.readySuppressed) {
            this.manager.readySuppressed = true;
            this.manager.getManagerListener().onAdapterReady(this.manager);
        }

    }
}
