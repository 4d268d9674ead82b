package com.lantavel.hype;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.lantavel.hype.drivers.GattServiceHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNsdManager;

/**
 * Discovery, resolve and messages over the LAN transport: the remote device is played here, over a
 * real loopback socket, speaking the core's frames (see src/main/c/hype.c). Mostly its service name
 * sorts after any local one, so this side resolves it and connects, as the code has the lower name
 * do; once it connects to the advertised port, as a lower name would.
 */
@RunWith(RobolectricTestRunner.class)
public class LanTest {

    // Same app (8a3c11f0), device 01020304, user 9 in native (little-endian) order
    private static final byte[] REMOTE = {(byte) 0x8a, 0x3c, 0x11, (byte) 0xf0, 1, 2, 3, 4, 9, 0, 0, 0};
    /**
     * REMOTE as upper-case hex, two digits per byte in order: 0x8a, 0x3c give "8A3C", and the
     * user's 9 gives "09000000".
     */
    private static final String REMOTE_HEX = "8A3C11F00102030409000000";
    /**
     * All "f"s, so it sorts after the local service name and this side is the one that resolves
     * and connects.
     */
    private static final String SERVICE = "ffffffff-ffff-ffff-ffff-ffffffffffff";

    private Host host;
    /**
     * The remote's end of the link, which stop() closes after each test.
     */
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    /**
     * Starts Hype over LAN, has NSD find and resolve the remote's service, accepts the link and
     * trades HELLOs; returns the instance found.
     */
    private Instance connect() throws Exception {
        // Hype starts first, so its browser is up before the service is reported found.
        this.start();
        // Port 0 takes any free port. The listener closes once its one link is accepted; the
        // accepted socket stays open.
        try (ServerSocket server = new ServerSocket(0)) {
            // A link that never comes fails accept after 10 s instead of hanging the test.
            server.setSoTimeout(10000);
            this.host.nsdFound(SERVICE);
            // The resolve is answered only once the driver has asked for it, so this polls for up
            // to 200 × 50 ms = 10 s; after that, accept times out.
            for (int i = 0; i < 200 && !this.host.nsdResolved(SERVICE, server.getLocalPort()); i++) {
                Thread.sleep(50);
            }
            this.socket = server.accept();
        }
        return this.hello();
    }

    private void start() throws Exception {
        this.host = StartStopTest.lanHost(true);
        Hype.start();
        assertEquals("start", this.host.next());
    }

    /**
     * This side sends its HELLO first, on either end of the link; the remote answers with its own.
     */
    private Instance hello() throws Exception {
        this.in = new DataInputStream(this.socket.getInputStream());
        this.out = new DataOutputStream(this.socket.getOutputStream());
        byte[] hello = this.read(1);
        // A HELLO payload starts with one length byte and then that many identifier bytes.
        assertArrayEquals(Hype.getHostInstance().getIdentifier(), Arrays.copyOfRange(hello, 1, 1 + hello[0]));
        // The announcement is what follows the identifier, with no length of its own: 1 + 12 + 6 =
        // 19 bytes here.
        this.write(1, new byte[]{(byte) REMOTE.length}, REMOTE, "remote".getBytes());
        assertEquals("found", this.host.next());
        // The event comes first; take() blocks until the instance itself is queued.
        return this.host.found.take();
    }

    /**
     * A frame is one type byte, a four-byte big-endian length (readInt), then that many payload
     * bytes.
     */
    private byte[] read(int type) throws Exception {
        assertEquals(type, this.in.readByte());
        byte[] payload = new byte[this.in.readInt()];
        this.in.readFully(payload);
        return payload;
    }

    private void write(int type, byte[]... parts) throws Exception {
        // The flush sends the frame before the test waits on the event it causes.
        this.out.write(Host.frame(type, parts));
        this.out.flush();
    }

    @After
    public void stop() throws Exception {
        if (this.socket != null) {
            this.socket.close();
        }
    }

    @Test
    public void aRemoteIsFoundWithItsIdentifiersAndLostWhenItsLinkCloses() throws Exception {
        Instance instance = this.connect();
        assertEquals(REMOTE_HEX, instance.getStringIdentifier());
        assertEquals("8A3C11F0", instance.getAppStringIdentifier());
        assertEquals(9, instance.getUserIdentifier());
        assertArrayEquals("remote".getBytes(), instance.getAnnouncement());

        // The remote ends its side; this side closes the socket too
        this.socket.shutdownOutput();
        assertEquals("lost " + REMOTE_HEX, this.host.next());
        // Bounds the read, so a link this side never closes fails the test instead of hanging it.
        this.socket.setSoTimeout(10000);
        assertEquals(-1, this.in.read());
    }

    @Test
    public void anUnknownFrameEndsTheLink() throws Exception {
        this.connect();
        // The frame types used here are 1 HELLO, 2 message and 3 acknowledgement; 9 is none of
        // them.
        this.write(9, new byte[]{1});
        assertEquals("lost " + REMOTE_HEX, this.host.next());
        this.socket.setSoTimeout(10000);
        assertEquals(-1, this.in.read());
    }

    @Test
    public void aRemoteWhoseNameSortsLowerConnectsToTheAdvertisedPortAlsoAfterARestart() throws Exception {
        this.start();
        for (int round = 0; round < 2; round++) {
            if (round > 0) {
                // A start after a stop registers the new server's port
                Hype.stop();
                assertEquals("stop null", this.host.next());
                Hype.start();
                assertEquals("start", this.host.next());
            }
            // The driver runs once its browser does; the service is registered once its server
            // listens
            for (int i = 0; i < 200 && this.host.nsdRegisteredPort() == 0; i++) {
                Thread.sleep(50);
            }
            // The remote dials the advertised port, as a peer whose name sorts lower would.
            this.socket = new Socket(InetAddress.getLoopbackAddress(), this.host.nsdRegisteredPort());
            assertEquals(REMOTE_HEX, this.hello().getStringIdentifier());

            // Ending the link here means the next round starts with none.
            this.socket.close();
            assertEquals("lost " + REMOTE_HEX, this.host.next());
        }
    }

    /**
     * As a system that refuses every service registration (e.g. too many registered).
     */
    @Implements(NsdManager.class)
    public static class ShadowRefusingNsdManager extends ShadowNsdManager {
        /**
         * Volatile, since it is set on the thread that registers and read by the test's thread.
         */
        static volatile boolean refused;

        @Implementation
        protected void registerService(NsdServiceInfo service, int protocol, NsdManager.RegistrationListener listener) {
            // The failure is delivered before the flag is set, so a test that sees the flag knows
            // the listener has run.
            listener.onRegistrationFailed(service, NsdManager.FAILURE_MAX_LIMIT);
            refused = true;
        }
    }

    @Test
    @Config(shadows = ShadowRefusingNsdManager.class)
    public void aRefusedRegistrationFailsTheAdvertiserAndAStopStillEnds() throws Exception {
        // Static, so it outlives a test and is reset here.
        ShadowRefusingNsdManager.refused = false;
        this.start();
        for (int i = 0; i < 200 && !ShadowRefusingNsdManager.refused; i++) {
            Thread.sleep(50);
        }
        // The refusal reaches the advertiser through two turns of the LAN executor
        GattServiceHelper.getSingleThreadExecutor(TransportType.NetworkServiceDiscovery).submit(() -> { }).get();
        GattServiceHelper.getSingleThreadExecutor(TransportType.NetworkServiceDiscovery).submit(() -> { }).get();
        // A stop after the failed registration must still end with "stop null".
        Hype.stop();
        assertEquals("stop null", this.host.next());
    }

    @Test
    public void resolveAnswersWhileTheLinkIsUpAndFailsOnceItIsGone() throws Exception {
        Instance instance = this.connect();
        Hype.resolve(instance);
        assertEquals("resolved " + REMOTE_HEX, this.host.next());

        this.socket.close();
        assertEquals("lost " + REMOTE_HEX, this.host.next());
        // The instance is still held after its loss, but it no longer resolves.
        Hype.resolve(instance);
        assertEquals("unresolved " + ErrorCode.InstanceFailResolving.getValue(), this.host.next());
    }

    @Test
    public void messagesGoBothWaysWholeAndAcknowledgedAndFailWithoutALink() throws Exception {
        Instance instance = this.connect();
        // The remote sends a reliable message and gets its acknowledgement
        this.write(2, new byte[]{0, 0, 0, 7, 1}, "hello".getBytes());
        assertEquals("received hello from " + REMOTE_HEX, this.host.next());
        assertArrayEquals(new byte[]{0, 0, 0, 7}, this.read(3));

        // 300 KB, more than one socket read, arrives whole; progress reaches done, then the
        // remote's acknowledgement gives delivered
        byte[] data = new byte[300000];
        new Random(1).nextBytes(data);
        int mid = Hype.send(data, instance, true).getIdentifier();
        String event;
        // Progress events end with " false" until the send is done.
        while ((event = this.host.next()).endsWith(" false")) {
            // Drops the last two fields, progress and done: "sent 5 0.42 false" becomes "sent 5".
            assertEquals("sent " + mid, event.substring(0, event.lastIndexOf(' ', event.lastIndexOf(' ') - 1)));
        }
        assertEquals("sent " + mid + " 1.0 true", event);
        byte[] frame = this.read(2);
        // Masking with 0xff stops negative bytes from sign-extending. frame[0] needs no mask,
        // because << 24 pushes its sign bits out.
        assertEquals(mid, (frame[0] << 24) | ((frame[1] & 0xff) << 16) | ((frame[2] & 0xff) << 8) | (frame[3] & 0xff));
        // Byte 4 is the reliability byte; the data starts at 5.
        assertArrayEquals(data, Arrays.copyOfRange(frame, 5, frame.length));
        // The acknowledgement echoes the message's four id bytes.
        this.write(3, Arrays.copyOf(frame, 4));
        assertEquals("delivered " + mid + " 1.0 true", this.host.next());

        // Once the remote is gone it is unknown: sending fails
        this.socket.close();
        assertEquals("lost " + REMOTE_HEX, this.host.next());
        mid = Hype.send("late".getBytes(), instance, true).getIdentifier();
        assertEquals("failed sending " + mid + " " + ErrorCode.NotConnected.getValue(), this.host.next());
    }

    @Test
    public void stoppingEndsItsLinksOnBothSidesForGood() throws Exception {
        this.connect();
        // A second remote links to the advertised port and gets this side's HELLO; the first
        // listens again, as a peer that stays would
        for (int i = 0; i < 200 && this.host.nsdRegisteredPort() == 0; i++) {
            Thread.sleep(50);
        }
        // Binds the port the first remote was reached at, which its listener gave up in connect(),
        // so a reconnection by this side would land here.
        try (ServerSocket listening = new ServerSocket(this.socket.getLocalPort());
                Socket accepted = new Socket(InetAddress.getLoopbackAddress(), this.host.nsdRegisteredPort())) {
            DataInputStream acceptedIn = new DataInputStream(accepted.getInputStream());
            // Even on the accepting side, this side's HELLO comes first; it is read and discarded.
            assertEquals(1, acceptedIn.readByte());
            acceptedIn.readFully(new byte[acceptedIn.readInt()]);

            Hype.stop();
            // Both remotes see their sockets closed, and this side does not link again
            this.socket.setSoTimeout(10000);
            accepted.setSoTimeout(10000);
            // One second is enough: no link is expected, so the wait only shows there is none.
            listening.setSoTimeout(1000);
            assertEquals(-1, this.in.read());
            assertEquals(-1, acceptedIn.read());
            assertThrows(SocketTimeoutException.class, listening::accept);
        }
    }

    @Test
    public void theNetworkGoingAwayEndsTheLinkOnBothSides() throws Exception {
        this.connect();
        this.host.wifiNetwork(false);
        // The stop that the lost network also brings may come first, on another thread
        assertEquals("lost " + REMOTE_HEX, this.host.until("lost ", 10));
        // The remote sees its socket closed
        this.socket.setSoTimeout(10000);
        assertEquals(-1, this.in.read());
    }
}
