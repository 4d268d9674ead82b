/*
 * Enumerates logging layers, each with a fixed numeric value and an upper-case label from the
 * static toString helper.
 */
package com.lantavel.hype;

public enum LogLayer {
    LayerGeneral(0),
    LayerPersistence(1),
    LayerHttp(2),
    LayerMetrics(3),
    LayerBridge(4),
    LayerDrivers(5);

    private int value;

    LogLayer(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    /**
     * Overloads rather than overrides Enum.toString; every declared constant has a case, e.g.
     * LayerHttp gives HTTP, and a null layer throws NullPointerException at the switch.
     */
    public static String toString(LogLayer layer) {
        switch (layer) {
            case LayerGeneral:
                return "GENERAL";
            case LayerPersistence:
                return "PERSISTENCE";
            case LayerHttp:
                return "HTTP";
            case LayerMetrics:
                return "METRICS";
            case LayerBridge:
                return "BRIDGE";
            case LayerDrivers:
                return "DRIVERS";
            default:
                return "LAYER-UNKNOWN";
        }
    }
}
