package com.lantavel.hype;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.lantavel.hype.stubs.ShadowClosableServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Discovery, resolve and messages over Bluetooth classic (transport 2): a remote device, played
 * through the shadow socket's pipes, speaks the core's frames (src/main/c/hype.c) on an accepted
 * link and on one the browser opens to a discovered device.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    // The remote's identifier: this app's identifier, then a device part
    private static final byte[] REMOTE = {(byte) 0x8a, 0x3c, 0x11, (byte) 0xf0, 1, 2, 3, 4};

    private static Host bluetoothHost() throws Exception {
        Host host = new Host();
        host.grant(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.INTERNET);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The app identifier matches the first four bytes of REMOTE, so the remote reads as an
        // instance of this same app.
        Hype.setAppIdentifier("8a3c11f0");
        Hype.setTransportType(TransportType.BluetoothClassic);
        Hype.start();
        // Start is confirmed before any link is made; the tests build on a running host.
        assertEquals("start", host.next());
        return host;
    }

    /**
     * The next frame the remote reads, of this type; waits up to 10 s for it to start.
     */
    private static byte[] readFrame(DataInputStream in, int type) throws Exception {
        // At most 200 polls of 50 ms, about 10 s. available() is asked rather than blocking, so a
        // silent host fails the type check instead of hanging the test.
        for (int i = 0; i < 200 && in.available() == 0; i++) {
            Thread.sleep(50);
        }
        // -1 stands for no byte at all, so a missing frame fails here with the expected type
        // shown.
        assertEquals(type, in.available() > 0 ? in.readByte() : -1);
        // After the type byte comes a four-byte big-endian length, then exactly that many payload
        // bytes.
        byte[] payload = new byte[in.readInt()];
        in.readFully(payload);
        return payload;
    }

    /**
     * The host's part of a discovery round: the device is found, then discovery ends. The link
     * the browser opens to it comes back.
     */
    private static BluetoothSocket discover(Host host, BluetoothDevice device) throws Exception {
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Discovery is cancelled on the adapter before the finished broadcast, so the adapter
        // state agrees with it.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        return host.linkSocket();
    }

    /**
     * The remote's hellos on a link: the remote is found; its identifier comes back.
     */
    private static String hello(Host host, BluetoothSocket socket) throws Exception {
        byte[] hello = readFrame(new DataInputStream(shadowOf(socket).getOutputStreamSink()), 1);
        // The hello payload is a length byte, then that many identifier bytes. They must spell the
        // host's own identifier in upper-case hex.
        assertEquals(Hype.getHostInstance().getStringIdentifier(),
                HexUtils.toHex(Arrays.copyOfRange(hello, 1, 1 + hello[0])).toUpperCase());
        // The remote answers in the same layout: 8, the eight REMOTE bytes, then the announcement
        // "bt". That is 1 + 8 + 2 = 11 bytes.
        shadowOf(socket).getInputStreamFeeder().write(Host.frame(1,
                ByteBuffer.allocate(1 + REMOTE.length + 2).put((byte) REMOTE.length).put(REMOTE).put("bt".getBytes()).array()));
        assertEquals("found", host.next());
        // peek leaves the instance queued, so talk can still take it.
        Instance instance = host.found.peek();
        assertEquals("8A3C11F001020304", instance.getStringIdentifier());
        assertArrayEquals("bt".getBytes(), instance.getAnnouncement());
        return instance.getStringIdentifier();
    }

    /**
     * The remote's part on a link: hellos and a message each way.
     */
    private static void talk(Host host, BluetoothSocket socket) throws Exception {
        String id = hello(host, socket);
        DataInputStream in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        OutputStream out = shadowOf(socket).getInputStreamFeeder();

        Instance instance = host.found.take();
        Hype.resolve(instance);
        assertEquals("resolved " + id, host.next());

        Message message = Hype.send("ping".getBytes(), instance);
        // A data frame, type 2: the message identifier as four bytes, one further byte, then the
        // text from offset 5.
        byte[] data = readFrame(in, 2);
        assertEquals(message.getIdentifier(), ByteBuffer.wrap(data).getInt());
        assertEquals("ping", new String(data, 5, data.length - 5));
        // A one-frame message is reported sent once, at progress 1.0 and done.
        assertEquals("sent " + message.getIdentifier() + " 1.0 true", host.next());

        // The remote's message uses identifier 7 in the same layout: 4 + 1 + 4 ("pong") = 9 bytes.
        out.write(Host.frame(2, ByteBuffer.allocate(9).putInt(7).put((byte) 0).put("pong".getBytes()).array()));
        assertEquals("received pong from " + id, host.next());
    }

    /**
     * Hype stops with the link up: the link ends (the remote sees its socket closed), and a frame
     * the remote writes afterwards reaches no observer.
     */
    private static void stopEndsTheLink(Host host, BluetoothSocket socket) throws Exception {
        Hype.stop();
        // until skips other callbacks the stop may raise first, such as lost.
        assertEquals("stop null", host.until("stop", 10));
        // await idles the main looper, so closing work posted there gets to run.
        host.await(() -> !socket.isConnected());
        shadowOf(socket).getInputStreamFeeder().write(Host.frame(2, ByteBuffer.allocate(9).putInt(8).put((byte) 0).put("late".getBytes()).array()));
        // Here "timeout" after 2 s is the pass: no received callback came for the late frame.
        assertEquals("timeout", host.until("received", 2));
    }

    @Test
    public void anAcceptedDeviceIsFoundExchangesMessagesAndItsLinkEndsWithTheStop() throws Exception {
        Host host = bluetoothHost();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // This waits until the driver is accepting; deviceConnected then hands it an incoming link
        // from the device.
        ShadowClosableServerSocket server = Shadow.extract(ShadowClosableServerSocket.awaitAccepting());
        BluetoothSocket socket = server.deviceConnected(device);
        talk(host, socket);
        stopEndsTheLink(host, socket);

        // A later start accepts the device again; its closing its end makes it lost
        Hype.start();
        assertEquals("start", host.until("start", 10));
        server = Shadow.extract(ShadowClosableServerSocket.awaitAccepting());
        socket = server.deviceConnected(device);
        String id = hello(host, socket);
        // Closing the feeder ends the host's input stream, as if the device had gone away.
        shadowOf(socket).getInputStreamFeeder().close();
        assertEquals("lost " + id, host.until("lost", 10));
        Hype.stop();
        assertEquals("stop null", host.until("stop", 10));
    }

    @Test
    public void aDiscoveredDeviceIsConnectedFoundExchangesMessagesAndItsLinkEndsWithTheStop() throws Exception {
        Host host = bluetoothHost();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        BluetoothSocket socket = discover(host, device);
        // The device asks to pair: that is left to the user, no PIN is answered for them
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        talk(host, socket);
        assertNull(shadowOf(device).getPin());
        stopEndsTheLink(host, socket);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        // A later start finds the device again
        Hype.start();
        assertEquals("start", host.until("start", 10));
        BluetoothSocket again = discover(host, device);
        hello(host, again);
        stopEndsTheLink(host, again);
    }

    @Test
    public void aDeviceDroppedForABadFrameIsDisconnectedAndFoundAgain() throws Exception {
        Host host = bluetoothHost();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        BluetoothSocket socket = discover(host, device);
        String id = hello(host, socket);

        // An empty frame of type 9 makes the host drop the link; lost follows at once.
        shadowOf(socket).getInputStreamFeeder().write(Host.frame(9, new byte[0]));
        assertEquals("lost " + id, host.next());

        // A second discovery round must open a fresh socket, while the dropped one stays closed.
        BluetoothSocket again = discover(host, device);
        assertFalse(socket.isConnected());
        assertNotSame(socket, again);
        // The same identifier is found again on the new link.
        assertEquals(id, hello(host, again));

        shadowOf(again).getInputStreamFeeder().close();
        assertEquals("lost " + id, host.next());
        Hype.stop();
        assertEquals("stop null", host.next());
    }
}
