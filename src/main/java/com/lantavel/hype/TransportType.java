package com.lantavel.hype;

/**
 * Transport type bits, combined as a mask: BLE 1, Bluetooth classic 2, Wi-Fi Direct 4, LAN network
 * service discovery 8; 16 is unused and 31 selects every transport.
 */
public final class TransportType {

    /**
     * Each value is a distinct bit, so BLE with LAN is 1 | 8 = 9.
     */
    public static final int BluetoothLowEnergy = 1;
    public static final int BluetoothClassic = 2;
    public static final int WifiDirect = 4;
    public static final int NetworkServiceDiscovery = 8;

    /**
     * Only constants; no instances.
     */
    private TransportType() {}

    /**
     * A short tag for a single transport, e.g. "ble" for 1; "unknown" for anything else.
     */
    public static String getShortDescription(int transportType) {
        // Matches exact values only, so a mask with several bits, such as 9, gives "unknown".
        switch (transportType) {
            case BluetoothLowEnergy:
                return "ble";
            case BluetoothClassic:
                return "bt";
            case WifiDirect:
                return "wifi-direct";
            case NetworkServiceDiscovery:
                return "lan";
            default:
                return "unknown";
        }
    }

    /**
     * A readable name for a single transport, e.g. "Bluetooth Low Energy" for 1.
     */
    public static String getDescription(int transportType) {
        // As with the short form, a combined mask such as 9 gives "Unknown".
        switch (transportType) {
            case BluetoothLowEnergy:
                return "Bluetooth Low Energy";
            case BluetoothClassic:
                return "Bluetooth Classic";
            case WifiDirect:
                return "Wi-Fi Direct";
            case NetworkServiceDiscovery:
                return "Network Service Discovery";
            default:
                return "Unknown";
        }
    }
}
