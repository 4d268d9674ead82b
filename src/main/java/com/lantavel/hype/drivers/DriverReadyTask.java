package com.lantavel.hype.drivers;

final class DriverReadyTask implements Runnable {
    private DriverManager manager;
    private Driver driver;

    DriverReadyTask(DriverManager manager, Driver driver) {
        this.manager = manager;
        this.driver = driver;
    }

    /**
     * A stopped driver is reconfigured while the manager is Running. Otherwise the starting flag
     * makes the stopped notice go out once. The listener is not null-checked.
     */
    @Override
    public final void run() {
        this.manager.getDriversByName().remove(this.driver.getIdentifier());
        if(this.manager.getState() == Driver.DriverState.Running) {
            this.driver.configure(this.manager.options);
        } else if(!this.manager.starting) {
            this.manager.starting = true;
            this.manager.getManagerListener().onStopped(this.manager);
        }

    }
}
