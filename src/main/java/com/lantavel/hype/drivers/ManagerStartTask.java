package com.lantavel.hype.drivers;

import com.lantavel.hype.LogLayer;
import com.lantavel.hype.LogLevel;

import java.util.Map;

/**
 * Applies a start request on the executor: it clears the readySuppressed flag, stores the options
 * for later restarts and starts the state manager.

 */
final class ManagerStartTask implements Runnable {
    private DriverManager manager;
    private String driverName;
    private Map options;

    ManagerStartTask(DriverManager manager, String driverName, Map options) {
        this.manager = manager;
        this.driverName = driverName;
        this.options = options;
    }

    @Override
    public final void run() {
        LogLevel level = LogLevel.LevelInfo;
        LogLayer layer = LogLayer.LayerDrivers;
        this.manager.getIdentifier();
        this.manager.readySuppressed = false;
        this.manager.options = this.options;
        this.manager.stateManager.start(this.options);
    }
}
