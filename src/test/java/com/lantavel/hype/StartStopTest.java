package com.lantavel.hype;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Start, stop, ready and identity, through Hype as an app calls it, with the
 * LAN transport as the one that comes up under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class StartStopTest {

    /**
     * Grants the permissions the LAN transport checks. With networkActive false, a start fails
     * with "Adapter is off".
     */
    static Host lanHost(boolean networkActive) throws Exception {
        Host host = new Host();
        host.grant(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE);
        host.wifiNetwork(networkActive);
        Hype.setAppIdentifier("8a3c11f0");
        Hype.setTransportType(TransportType.NetworkServiceDiscovery);
        return host;
    }

    @Test
    public void startSetsTheHostInstanceStopGoesIdleAndStartWorksAgain() throws Exception {
        Host host = lanHost(true);
        Hype.setUserIdentifier(77);
        Hype.setAnnouncement("hi".getBytes());
        Hype.start();

        assertEquals("start", host.next());
        assertEquals(State.Running, Hype.getState());
        // At least one state change must have reached the delegate.
        assertTrue(host.stateChanges.get() > 0);
        Instance instance = Hype.getHostInstance();
        assertEquals("8A3C11F0", instance.getAppStringIdentifier());
        assertEquals(77, instance.getUserIdentifier());
        assertArrayEquals("hi".getBytes(), instance.getAnnouncement());

        // NSD's stand-in answers a registration before it records it, so a stop waits for the record
        host.await(() -> host.nsdRegisteredPort() != 0);
        Hype.stop();
        assertEquals("stop null", host.next());
        assertEquals(State.Idle, Hype.getState());

        Hype.start();
        assertEquals("start", host.next());
        assertEquals(State.Running, Hype.getState());
    }

    @Test
    public void theSameUserKeepsItsIdentifierAcrossStarts() throws Exception {
        String[] identifiers = new String[3];
        // Two rounds for user 5 and one for user 6, so the identifier is checked for the same user
        // and for a different one.
        int[] users = {5, 5, 6};
        for (int i = 0; i < users.length; i++) {
            // Each round is a new process on the same device: the preferences stay.
            Host host = lanHost(true);
            Hype.setUserIdentifier(users[i]);
            Hype.start();
            assertEquals("start", host.next());
            identifiers[i] = Hype.getHostInstance().getStringIdentifier();
            host.await(() -> host.nsdRegisteredPort() != 0);
            Hype.stop();
            assertEquals("stop null", host.next());
        }
        assertEquals(identifiers[0], identifiers[1]);
        // A different user on the same device gets a different identifier.
        assertNotEquals(identifiers[0], identifiers[2]);
    }

    @Test
    public void noUsableTransportFailsStarting() throws Exception {
        Host host = new Host();
        // No identifier in code: the manifest's meta-data gives it, or starting throws
        Bundle metaData = new Bundle();
        // There is meta-data, but it lacks the identifier key, so the start still throws.
        metaData.putString("other", "value");
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).applicationInfo.metaData = metaData;
        assertEquals("The App Identifier must be set before starting the Hype services.",
                assertThrows(RuntimeException.class, Hype::start).getMessage());
        // Digits only, so stored as an integer
        metaData.putInt("com.lantavel.hype.appIdentifier", 1234);
        Hype.start();
        // With no permissions granted, start() returns, and the failure arrives as an event
        // instead of an exception.
        assertEquals("failed Insufficient permissions or no available transports.", host.next());
        // 00001234, in the two-byte form that its clear high bit gives
        assertEquals("1234", Hype.getHostInstance().getAppStringIdentifier());
    }

    @Test
    public void aNetworkComingBackMakesHypeReady() throws Exception {
        // The network is down, so the start fails and waits.
        Host host = lanHost(false);
        Hype.start();
        assertEquals("failed Adapter is off", host.next());

        host.wifiNetwork(true);
        // The network returning gives "ready" without another start().
        assertEquals("ready", host.next());
    }
}
