package com.lantavel.hype;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;

import com.lantavel.hype.core.WifiP2pPeerRegistry;
import com.lantavel.hype.drivers.BluetoothCommons.BluetoothStateMonitor;
import com.lantavel.hype.drivers.Provider;
import com.lantavel.hype.drivers.net.NsdConfig;
import com.lantavel.hype.drivers.net.WifiP2pMonitor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The host's part in tests: binding HypeService, permissions, the Wi-Fi network, and a fresh
 * process's static state for each test. Observer callbacks are queued as short strings.
 */
final class Host implements StateObserver, NetworkObserver, MessageObserver {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One short string per observer callback, read in order by next and until.
     */
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Found instances are queued apart from their events, so a test can take the Instance itself.
     */
    final LinkedBlockingQueue<Instance> found = new LinkedBlockingQueue<>();
    final AtomicInteger stateChanges = new AtomicInteger();
    /**
     * Resolve listeners already answered; nsdResolved answers each one only once.
     */
    final HashSet<NsdManager.ResolveListener> resolved = new HashSet<>();

    /**
     * As a new process: no core, bridge or monitors left by an earlier test; then the service bound
     * and the observers added.
     */
    Host() throws Exception {
        // Each listed class keeps a static field named instance. Clearing it stops state from an
        // earlier test in the same JVM from carrying over. A listed class without that field
        // throws NoSuchFieldException here.
        for (Class<?> type : new Class<?>[]{HypeCore.class, Bridge.class, WifiP2pMonitor.class, BluetoothStateMonitor.class,
                WifiP2pPeerRegistry.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The service's binder is registered for its component, so a bindService for HypeService
        // connects to this instance.
        HypeService service = Robolectric.setupService(HypeService.class);
        shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, HypeService.class),
                service.onBind(null));
        Hype.setContext(this.app);
        Hype.addStateObserver(this);
        Hype.addNetworkObserver(this);
        Hype.addMessageObserver(this);
    }

    void grant(String... permissions) {
        shadowOf(this.app).grantPermissions(permissions);
    }

    /**
     * A Bluetooth LE device with its adapter on (an address, multiple advertisement) and the
     * permissions the BLE driver checks.
     */
    BluetoothAdapter bluetoothLe() {
        shadowOf(this.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = this.app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress("00:11:22:33:44:55");
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        this.grant(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return adapter;
    }

    /**
     * Wi-Fi on, and a Wi-Fi network active or none, announced as a connectivity change.
     */
    void wifiNetwork(boolean active) {
        this.app.getSystemService(WifiManager.class).setWifiEnabled(true);
        ConnectivityManager connectivity = this.app.getSystemService(ConnectivityManager.class);
        // Without TRANSPORT_WIFI these capabilities describe an active network that is not Wi-Fi.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (active) {
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Receivers learn of the change through this broadcast.
        this.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * A system broadcast sent as the platform sends it, sticky, so a receiver registered later
     * still gets it; extras are name, value pairs (int or Parcelable).
     */
    void broadcast(String action, Object... extras) {
        Intent intent = new Intent(action);
        // Extras come in name, value pairs. An odd count throws ArrayIndexOutOfBoundsException at
        // the last name.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) {
                // The Integer is unboxed so the int overload is chosen. Any other value must be
                // Parcelable, or the cast throws ClassCastException.
                intent.putExtra((String) extras[i], (int) (Integer) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (Parcelable) extras[i + 1]);
            }
        }
        // Sticky, so a receiver registered later still gets the last intent of this action.
        this.app.sendStickyBroadcast(intent);
    }

    /**
     * Idles the main looper until the condition, asked once per turn, holds; fails after 10 s.
     */
    void await(BooleanSupplier condition) throws InterruptedException {
        // 200 turns of 50 ms, about 10 s. The condition is asked before idling, so one already
        // true returns without running the looper.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        fail("timeout");
    }

    /**
     * As the system's service discovery: every discovery of the LAN service type finds a service of
     * that name; false while no discovery runs.
     */
    boolean nsdFound(String name) {
        List<NsdManager.DiscoveryListener> discoveries = shadowOf(this.app.getSystemService(NsdManager.class))
                .getDiscoveryListeners(NsdConfig.getServiceType());
        // null while no discovery of the LAN service type has been started.
        if (discoveries == null) {
            return false;
        }
        for (NsdManager.DiscoveryListener listener : discoveries) {
            // Each listener gets its own NsdServiceInfo.
            listener.onServiceFound(this.nsdService(name));
        }
        return true;
    }

    /**
     * Answers the resolves of that service not answered yet with this machine's loopback address
     * and the port; false when none was asked.
     */
    boolean nsdResolved(String name, int port) {
        NsdServiceInfo service = this.nsdService(name);
        List<NsdManager.ResolveListener> asked = shadowOf(this.app.getSystemService(NsdManager.class))
                .getResolveListeners(service);
        boolean answered = false;
        // Host and port are set on the one service object handed to every unanswered listener.
        service.setHost(InetAddress.getLoopbackAddress());
        service.setPort(port);
        for (int i = 0; asked != null && i < asked.size(); i++) {
            // add returns false for a listener answered before, so repeated calls answer only new
            // resolves.
            if (this.resolved.add(asked.get(i))) {
                asked.get(i).onServiceResolved(service);
                answered = true;
            }
        }
        return answered;
    }

    /**
     * The port of this device's LAN service as registered with NSD; 0 while none is.
     */
    int nsdRegisteredPort() {
        ShadowNsdManager nsd = shadowOf(this.app.getSystemService(NsdManager.class));
        // The listener is looked up by a service of this device's own service name. No
        // registration gives null and so port 0.
        NsdServiceInfo service = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(this.nsdService(NsdConfig.getServiceName())));
        return service != null ? service.getPort() : 0;
    }

    /**
     * A service of the LAN type by that name, as NSD keys it.
     */
    NsdServiceInfo nsdService(String name) {
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(name);
        service.setServiceType(NsdConfig.getServiceType());
        return service;
    }

    /**
     * The connected socket under a link the core was given (up to 10 s), on a transport whose
     * connector keeps it (getSocket()).
     */
    BluetoothSocket linkSocket() throws Exception {
        for (int i = 0; i < 200; i++) {
            // Idling each turn lets connection work posted to the main looper complete.
            shadowOf(Looper.getMainLooper()).idle();
            // The providers are copied before iterating, so changes on other threads cannot break
            // the loop.
            for (Provider provider : new ArrayList<>(Bridge.getInstance().getProviders().values())) {
                // The method is looked up on the connector's class. A connector without getSocket
                // throws NoSuchMethodException here rather than being skipped.
                Method getSocket = provider.getConnector().getClass().getMethod("getSocket");
                getSocket.setAccessible(true);
                BluetoothSocket socket = (BluetoothSocket) getSocket.invoke(provider.getConnector());
                if (socket != null && socket.isConnected()) {
                    return socket;
                }
            }
            Thread.sleep(50);
        }
        // null when no connected socket appeared within about 10 s.
        return null;
    }

    /**
     * The next observer callback, idling the main looper while waiting; "timeout" after 10 s.
     */
    String next() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each poll waits up to 50 ms, so 200 turns give about 10 s plus the time spent
            // idling.
            String event = this.events.poll(50, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
        }
        return "timeout";
    }

    /**
     * The next observer callback that starts with prefix, skipping others; "timeout" when none
     * comes within the given seconds.
     */
    String until(String prefix, int seconds) throws InterruptedException {
        // seconds * 20 turns of 50 ms each. Events that do not match are dropped from the queue
        // for good.
        for (int i = 0; i < seconds * 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String event = this.events.poll(50, TimeUnit.MILLISECONDS);
            if (event != null && event.startsWith(prefix)) {
                return event;
            }
        }
        return "timeout";
    }

    /**
     * A frame of the core's (src/main/c/hype.c) as a remote device sends it: type, payload length,
     * then the payload's parts.
     */
    static byte[] frame(int type, byte[]... parts) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            payload.writeBytes(part);
        }
        // A 5-byte header: the type and a big-endian int length. For example, a 9-byte payload of
        // type 2 gives 14 bytes: 02 00 00 00 09, then the payload. Only the type's low 8 bits are
        // kept.
        return ByteBuffer.allocate(5 + payload.size()).put((byte) type).putInt(payload.size()).put(payload.toByteArray()).array();
    }

    public void onHypeStart() { this.events.add("start"); }
    public void onHypeStop(Error error) { this.events.add("stop " + error); }
    public void onHypeFailedStarting(Error error) { this.events.add("failed " + error.getDescription()); }
    public void onHypeReady() { this.events.add("ready"); }
    /**
     * State changes are counted, not queued, so they never come out of next or until.
     */
    public void onHypeStateChange() { this.stateChanges.incrementAndGet(); }
    public String onHypeRequestAccessToken(int reason) { return null; }

    /**
     * The instance is queued before its event, so a test that has just read "found" can peek it.
     */
    public void onHypeInstanceFound(Instance instance) { this.found.add(instance); this.events.add("found"); }
    public void onHypeInstanceLost(Instance instance, Error error) { this.events.add("lost " + instance.getStringIdentifier()); }
    public void onHypeInstanceResolved(Instance instance) { this.events.add("resolved " + instance.getStringIdentifier()); }
    public void onHypeInstanceFailResolving(Instance instance, Error error) { this.events.add("unresolved " + error.getCode()); }

    public void onHypeMessageReceived(Message message, Instance instance) {
        this.events.add("received " + new String(message.getData()) + " from " + instance.getStringIdentifier());
    }
    public void onHypeMessageFailedSending(MessageInfo info, Instance instance, Error error) {
        this.events.add("failed sending " + info.getIdentifier() + " " + error.getCode());
    }
    public void onHypeMessageSent(MessageInfo info, Instance instance, float progress, boolean done) {
        this.events.add("sent " + info.getIdentifier() + " " + progress + " " + done);
    }
    public void onHypeMessageDelivered(MessageInfo info, Instance instance, float progress, boolean done) {
        this.events.add("delivered " + info.getIdentifier() + " " + progress + " " + done);
    }
}
