package com.lantavel.hype.drivers.net;

import java.util.UUID;

/**
 * Class containing the NSD service types and the generated network name.
 */

public final class NsdConfig {
    private static String networkName = null;

    /** getAlternateServiceType() returns the service type used for TCP service discoverability.
     *
     * @return The NSD service type used with TCP.
     */
    public static String getAlternateServiceType() {
        // The v2 service types end with a dot, but the v3 type below does not.
        return "_hypev2._tcp.";
    }

    public static String getServiceType() {
        return "_hypedv3._tcp";
    }

    /**
     * getUdpServiceType() returns the service type used for UDP service discoverability.
     * @return The NSD service type used with UDP.
     */
    public static String getUdpServiceType() {
        return "_hypev2._udp.";
    }

    /**
     * getUuidLength() returns the correct length to use with generated network names.
     * @return The length of names used for networks.
     */
    public static int getUuidLength() {
        // Matches UUID.randomUUID().toString(): 32 hex digits plus 4 hyphens gives 36 characters.
        return 36;
    }


    /**
     * getServiceName() returns the unique network name, generating a new one if none is set. NSD
     * registers and compares it as the service name, and Wi-Fi Direct announces it as the DNS-SD
     * instance name.
     * @return The unique network name used with Hype.
     */
    public static String getServiceName() {
        // Generated lazily on first use and then shared by all callers until resetServiceName()
        // clears it.
        if (networkName == null) {
            networkName = UUID.randomUUID().toString();
        }

        return networkName;
    }

    /**
     * resetServiceName() unsets any previous network name. The
     * next time getServiceName() is invoked, a new network name will be
     * generated.
     */
    public static void resetServiceName() {
        networkName = null;
    }
}
