package com.lantavel.hype;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;

import com.lantavel.hype.drivers.ble.GattProfile;
import com.lantavel.hype.stubs.ShadowGattServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Discovery, resolve and messages over Bluetooth LE (transport 1), on either side of the link: the
 * test plays the remote device through Robolectric's Bluetooth LE shadows, speaking the core's
 * frames.
 */
@RunWith(RobolectricTestRunner.class)
public class BleTest {

    // The remote device's identifier: app 8A3C11F0, device part 01020304, no user
    private static final byte[] PEER = {(byte) 0x8a, 0x3c, 0x11, (byte) 0xf0, 1, 2, 3, 4};
    private static final String PEER_ID = "8A3C11F001020304";

    private final GattProfile profile = new GattProfile();
    private Host host;
    private BluetoothAdapter adapter;

    private void startBle() throws Exception {
        this.host = new Host();
        this.adapter = this.host.bluetoothLe();
        // The same app part as PEER, written in lower case.
        Hype.setAppIdentifier("8a3c11f0");
        Hype.setTransportType(TransportType.BluetoothLowEnergy);
        Hype.start();
        // Every caller expects "start" as the very next observer event.
        assertEquals("start", this.host.next());
    }

    @Test
    public void aSubscribingCentralIsFoundAndTalksOverIndications() throws Exception {
        startBle();
        // The adapter reports itself on, twice: nothing changes, and the advertiser still serves
        // the central below
        for (int i = 0; i < 2; i++) {
            this.host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        }
        // An empty prefix matches any event, so "timeout" means the two broadcasts caused no event
        // within 2 s.
        assertEquals("timeout", this.host.until("", 2));
        // Null until the advertiser has been given data, so this polls until advertising has
        // begun.
        AdvertiseData advertised = waitFor(() -> shadowOf(this.adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData());
        assertTrue(advertised.getServiceUuids().contains(ParcelUuid.fromString(GattProfile.getServiceUuid())));
        assertArrayEquals(GattProfile.getServiceData(), advertised.getServiceData().get(ParcelUuid.fromString(GattProfile.getServiceDataUuid())));

        // A central connects and subscribes to the control characteristic
        ShadowGattServerStandIn server = ShadowGattServerStandIn.opened();
        BluetoothGattServerCallback callback = server.getGattServerCallback();
        BluetoothDevice central = this.adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(this.host.app.getSystemService(BluetoothManager.class)).addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED, central);
        callback.onConnectionStateChange(central, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        callback.onDescriptorWriteRequest(central, 1, this.profile.getControlDescriptor(), false, true, 0, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);

        // The core's hello goes out as indications; the central's writes carry its own
        UUID read = this.profile.getReadCharacteristic().getUuid();
        // The first indicated frame has type 1, the type hello() uses.
        assertEquals(1, waitFor(() -> frames(server.sentOn(read), 1)).get(0)[0]);
        callback.onCharacteristicWriteRequest(central, 2, this.profile.getWriteCharacteristic(), false, true, 0, hello());
        assertEquals("found", this.host.next());
        Instance instance = this.host.found.take();
        assertEquals(PEER_ID, instance.getStringIdentifier());
        assertArrayEquals("peer".getBytes(), instance.getAnnouncement());

        Hype.resolve(instance);
        assertEquals("resolved " + PEER_ID, this.host.next());

        // Its reads of the control characteristic and of its descriptor are answered
        int answered = server.getResponses().size();
        callback.onCharacteristicReadRequest(central, 9, 0, this.profile.getControlCharacteristic());
        callback.onDescriptorReadRequest(central, 10, 0, this.profile.getControlDescriptor());
        waitFor(() -> server.getResponses().size() == answered + 2 ? true : null);

        Hype.send("to central".getBytes(), instance);
        // A data payload is a 4-byte id and one more byte, so in frames' output the text starts at
        // 1 + 4 + 1 = 6; "to central" is 10 bytes.
        assertEquals("to central", new String(waitFor(() -> frames(server.sentOn(read), 2)).get(1), 6, 10));
        callback.onCharacteristicWriteRequest(central, 3, this.profile.getWriteCharacteristic(), false, true, 0, data(7, "from central"));
        assertEquals("received from central from " + PEER_ID, until("received"));
        // A write that asks for no response is taken too
        callback.onCharacteristicWriteRequest(central, 3, this.profile.getWriteCharacteristic(), false, false, 0, data(11, "unanswered"));
        assertEquals("received unanswered from " + PEER_ID, until("received"));

        callback.onConnectionStateChange(central, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("lost " + PEER_ID, until("lost"));

        // It links again; Hype stops with the link up: the central is told to drop it (the control
        // state's enabled bit goes off), and what it writes afterwards reaches no observer
        callback.onConnectionStateChange(central, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        callback.onDescriptorWriteRequest(central, 4, this.profile.getControlDescriptor(), false, true, 0, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        assertEquals(1, waitFor(() -> frames(server.sentOn(read), 3)).get(2)[0]);
        callback.onCharacteristicWriteRequest(central, 5, this.profile.getWriteCharacteristic(), false, true, 0, hello());
        assertEquals("found", until("found"));
        // One advertisement runs before the stop and none after it.
        assertEquals(1, shadowOf(this.adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        Hype.stop();
        assertEquals("stop null", until("stop"));
        assertEquals(0, shadowOf(this.adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        UUID control = this.profile.getControlCharacteristic().getUuid();
        // Only the latest control state counts: with states 1 then 0 sent, the last byte's low bit
        // is 0 and the wait ends.
        waitFor(() -> {
            byte[] states = server.sentOn(control);
            return states.length > 0 && (states[states.length - 1] & 1) == 0 ? true : null;
        });
        callback.onCharacteristicWriteRequest(central, 6, this.profile.getWriteCharacteristic(), false, true, 0, data(8, "late"));
        assertEquals("timeout", this.host.until("received", 2));

        // The central drops the link; after a new start it links again as the first time: the
        // control state says enabled, and the core's hello is indicated to it anew
        callback.onConnectionStateChange(central, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        Hype.start();
        assertEquals("start", until("start"));
        callback.onConnectionStateChange(central, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        callback.onDescriptorWriteRequest(central, 7, this.profile.getControlDescriptor(), false, true, 0, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        // The frames so far are hello, "to central" and hello; the fourth must again be a hello.
        assertEquals(1, waitFor(() -> frames(server.sentOn(read), 4)).get(3)[0]);
        byte[] states = server.sentOn(control);
        assertEquals(1, states[states.length - 1] & 1);
        callback.onCharacteristicWriteRequest(central, 8, this.profile.getWriteCharacteristic(), false, true, 0, hello());
        assertEquals("found", until("found"));
        Hype.stop();
        assertEquals("lost " + PEER_ID, until("lost"));
    }

    @Test
    public void aScannedPeripheralIsConnectedSubscribedAndWrittenInMtuPieces() throws Exception {
        Instance instance = findPeripheral();

        // 1300 bytes go out in pieces of the MTU asked for (512, less the 3-byte header)
        byte[] message = new byte[1300];
        // Byte values wrap every 256, so a piece sent out of order changes the bytes compared
        // below.
        for (int i = 0; i < message.length; i++) message[i] = (byte) i;
        int before = this.writes.size();
        Hype.send(message, instance);
        byte[] frame = waitFor(() -> frames(joined(this.writes), 2)).get(1);
        // The message travels as a 1310-byte frame: 5 header bytes, 4 id bytes, one more byte and
        // 1300 data bytes, so writes of 509, 509 and 292.
        assertEquals(509, this.writes.get(before).length);
        assertArrayEquals(message, Arrays.copyOfRange(frame, 6, frame.length));

        indicate(data(9, "from peripheral"));
        assertEquals("received from peripheral from " + PEER_ID, until("received"));

        Hype.stop();
        assertEquals("stop null", until("stop"));
        assertTrue(shadowOf(this.adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        waitFor(() -> shadowOf(this.link).isClosed() ? true : null);
        indicate(data(10, "late"));
        assertEquals("timeout", this.host.until("received", 2));

        // After a new start the peripheral is seen again and again as it goes on advertising; it
        // is linked anew (a new GATT link, the core's hello written) and found again
        this.writes.clear();
        // Kept so the new GATT link can be told apart from the closed one.
        BluetoothGatt closed = this.link;
        Hype.start();
        assertEquals("start", until("start"));
        ScanCallback scan = shadowOf(this.adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        ScanResult result = new ScanResult(closed.getDevice(), advertisement(GattProfile.getServiceData()), -50, 0);
        // Fed on every poll until the interceptor has stored a new link.
        waitFor(() -> {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            return this.link != closed ? true : null;
        });
        // writes was cleared, so frame 1 is the new link's hello.
        assertEquals(1, waitFor(() -> frames(joined(this.writes), 1)).get(0)[0]);
        indicate(hello());
        assertEquals("found", until("found"));
        Hype.stop();
        assertEquals("lost " + PEER_ID, until("lost"));
    }

    @Test
    public void aWriteThePeripheralRefusesOnceIsWrittenAgain() throws Exception {
        Instance instance = findPeripheral();
        shadowOf(this.host.app.getSystemService(BluetoothManager.class)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, this.link.getDevice());
        // The next write is answered with GATT_FAILURE once; later writes succeed.
        this.refusals = 1;
        Hype.send("again".getBytes(), instance);
        // The refused piece was never recorded, so a whole frame holding "again" proves it was
        // written again.
        assertEquals("again", new String(waitFor(() -> frames(joined(this.writes), 2)).get(1), 6, 5));
        shadowOf(this.link).notifyDisconnection(this.link.getDevice().getAddress());
        assertEquals("lost " + PEER_ID, until("lost"));
    }

    @Test
    public void aStartWithNoScannerFailsAndIsNotReportedAsStarted() throws Exception {
        // The adapter is on but Bluetooth LE is not to be had (in airplane mode Robolectric gives
        // neither scanner nor advertiser): the start fails, and Hype stays idle
        this.host = new Host();
        this.host.bluetoothLe();
        Settings.Global.putInt(this.host.app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        Hype.setAppIdentifier("8a3c11f0");
        Hype.setTransportType(TransportType.BluetoothLowEnergy);
        Hype.start();
        assertTrue(this.host.next().startsWith("failed"));
        assertEquals("timeout", this.host.until("start", 2));
        assertEquals(State.Idle, Hype.getState());
    }

    @Test
    public void aPeripheralWhoseStateDropsTheSubscriptionIsLost() throws Exception {
        findPeripheral();
        // Its control state says subscribed, then not: the link's input stream closes
        UUID control = this.profile.getControlCharacteristic().getUuid();
        // From 3 to 1 only bit 1 clears while the enabled bit stays set; that change alone ends
        // the link.
        indicate(control, new byte[]{3});
        indicate(control, new byte[]{1});
        assertEquals("lost " + PEER_ID, until("lost"));
    }

    // The peripheral's GATT link, the writes it took, and how many more it refuses
    private BluetoothGatt link;
    /**
     * Synchronized: the callback adds to it while joined reads it.
     */
    private final List<byte[]> writes = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile: changed in the GATT callback and set by the test.
     */
    private volatile int refusals;

    /**
     * Starts Hype, and a peripheral is scanned; once connected, discovered and subscribed, the
     * core's hello arrives as writes, and the peripheral's hello, indicated, makes it found.
     */
    private Instance findPeripheral() throws Exception {
        GattProfile remote = new GattProfile();
        startBle();
        BluetoothDevice peripheral = this.adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        // Its service holds one more characteristic, ahead of the profile's, that the client skips
        BluetoothGattService service = new BluetoothGattService(remote.getService().getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        remote.getService().getCharacteristics().forEach(service::addCharacteristic);
        // Runs each time the client opens a GATT link to this device; the newest link replaces
        // link.
        shadowOf(peripheral).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(service);
            // The client subscribes to these two characteristics, so the shadow must allow
            // notification on both.
            shadow.allowCharacteristicNotification(remote.getReadCharacteristic());
            shadow.allowCharacteristicNotification(remote.getControlCharacteristic());
            // Wraps the app's callback so every write passes through Peripheral, which records or
            // refuses it.
            shadow.setGattCallback(new Peripheral(shadow.getGattCallback()));
            this.link = gatt;
        });
        // Another app's device announces the service with other service data: it is left alone
        BluetoothDevice other = this.adapter.getRemoteDevice("AA:BB:CC:DD:EE:03");
        ScanCallback scan = shadowOf(this.adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(other, advertisement(new byte[]{1, 2, 3, 4}), -50, 0));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(peripheral, advertisement(GattProfile.getServiceData()), -50, 0));

        assertEquals(1, waitFor(() -> frames(joined(this.writes), 1)).get(0)[0]);
        indicate(hello());
        assertEquals("found", this.host.next());
        Instance instance = this.host.found.take();
        assertEquals(PEER_ID, instance.getStringIdentifier());
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
        return instance;
    }

    /**
     * The peripheral's side of its GATT link: it takes the central's writes (or refuses them),
     * and hands every event (its indications too) on to the app's callback.
     */
    private final class Peripheral extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Peripheral(BluetoothGattCallback app) {
            this.app = app;
        }

        public void onConnectionStateChange(BluetoothGatt gatt, int status, int state) { this.app.onConnectionStateChange(gatt, status, state); }
        public void onServicesDiscovered(BluetoothGatt gatt, int status) { this.app.onServicesDiscovered(gatt, status); }
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) { this.app.onDescriptorWrite(gatt, descriptor, status); }
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) { this.app.onMtuChanged(gatt, mtu, status); }
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) { this.app.onCharacteristicChanged(gatt, characteristic); }
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A refused write is not recorded, and the app sees GATT_FAILURE in place of the real
            // status.
            if (BleTest.this.refusals > 0) {
                BleTest.this.refusals--;
                this.app.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
                return;
            }
            // Copied so later changes to the characteristic's value leave the record as it was.
            BleTest.this.writes.add(characteristic.getValue().clone());
            this.app.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    // The peripheral indicates a value on its read characteristic, or on the one named
    private void indicate(byte[] value) {
        indicate(this.profile.getReadCharacteristic().getUuid(), value);
    }

    private void indicate(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, 0, 0);
        characteristic.setValue(value);
        shadowOf(this.link).getGattCallback().onCharacteristicChanged(this.link, characteristic);
    }

    // Flags, the service UUID, and this service data, as a peripheral advertises them
    private static ScanRecord advertisement(byte[] serviceData) {
        UUID service = UUID.fromString(GattProfile.getServiceUuid());
        // The 16-bit UUID is bits 32 to 47 of the 128-bit one, where the Bluetooth base form
        // places it; the cast keeps those 16 bits.
        int data = (int) (UUID.fromString(GattProfile.getServiceDataUuid()).getMostSignificantBits() >>> 32);
        // 29 bytes: a 3-byte flags structure, 18 for the 128-bit UUID list, 4 for the service data
        // header and UUID, 4 of data; serviceData must be 4 bytes to fit.
        ByteBuffer record = ByteBuffer.allocate(3 + 18 + 4 + 4).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Each structure starts with a length that counts its type byte; 17 is 1 type byte plus 16
        // UUID bytes, written least significant half first.
        record.put(new byte[]{2, 1, 6, 17, 7}).putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        // Length 7 is the type byte, the 2-byte UUID and 4 bytes of service data.
        record.put(new byte[]{7, 0x16}).putShort((short) data).put(serviceData);
        return ScanRecord.parseFromBytes(record.array());
    }

    private static byte[] hello() {
        // Payload: PEER's length, its 8 bytes, then the announcement "peer": 1 + 8 + 4 = 13 bytes,
        // under frame type 1.
        return Host.frame(1, ByteBuffer.allocate(1 + PEER.length + 4).put((byte) PEER.length).put(PEER).put("peer".getBytes()).array());
    }

    private static byte[] data(int mid, String text) {
        // Payload: a 4-byte message id, a zero byte, then the text; the buffer is sized by
        // character count, so text must be ASCII.
        return Host.frame(2, ByteBuffer.allocate(5 + text.length()).putInt(mid).put((byte) 0).put(text.getBytes()).array());
    }

    /**
     * The first count whole frames in stream, each as its type byte then its payload; null while
     * fewer have arrived.
     */
    private static List<byte[]> frames(byte[] stream, int count) {
        List<byte[]> frames = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(stream);
        // Each frame is a type byte and a 4-byte big-endian length, then that many bytes; a
        // partial frame at the end is left. Example: 18 bytes with length 13 give one frame of 14
        // bytes.
        while (frames.size() < count && buffer.remaining() >= 5 && buffer.remaining() - 5 >= buffer.getInt(buffer.position() + 1)) {
            byte[] frame = new byte[1 + buffer.getInt(buffer.position() + 1)];
            frame[0] = buffer.get();
            buffer.getInt();
            buffer.get(frame, 1, frame.length - 1);
            frames.add(frame);
        }
        return frames.size() < count ? null : frames;
    }

    private static byte[] joined(List<byte[]> pieces) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        // Iterating a synchronized list needs its lock, so no write is added mid-copy.
        synchronized (pieces) {
            for (byte[] piece : pieces) joined.writeBytes(piece);
        }
        return joined.toByteArray();
    }

    // The next observer event that starts with prefix, skipping others
    private String until(String prefix) throws InterruptedException {
        return this.host.until(prefix, 10);
    }

    // Idles the main looper until the value is there (10 s at most)
    private static <T> T waitFor(Callable<T> value) throws Exception {
        // 500 polls 20 ms apart; a null result means not yet, so checks map false to null.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            if (result != null) {
                return result;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
