package com.lantavel.hype;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.lantavel.hype.drivers.BluetoothCommons.BluetoothStateMonitor;
import com.lantavel.hype.drivers.Provider;
import com.lantavel.hype.drivers.net.WifiP2pMonitor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host's part in tests: binding HypeService, permissions, the Wi-Fi network, and a fresh
 * process's static state for each test. Observer callbacks are queued as short strings.
 */
final class Host implements StateObserver, NetworkObserver, MessageObserver {

    final Application app = RuntimeEnvironment.getApplication();
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    final LinkedBlockingQueue<Instance> found = new LinkedBlockingQueue<>();

    /**
     * As a new process: no core, bridge or monitors left by an earlier test; then the service bound
     * and the observers added.
     */
    Host() throws Exception {
        for (Class<?> type : new Class<?>[]{HypeCore.class, Bridge.class, WifiP2pMonitor.class, BluetoothStateMonitor.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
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
     * Wi-Fi on, and a Wi-Fi network active or none, announced as a connectivity change.
     */
    void wifiNetwork(boolean active) {
        this.app.getSystemService(WifiManager.class).setWifiEnabled(true);
        ConnectivityManager connectivity = this.app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (active) {
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        this.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The connected socket under a link the core was given (up to 10 s), on a transport whose
     * connector keeps it (getSocket()).
     */
    android.bluetooth.BluetoothSocket linkSocket() throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Provider provider : new java.util.ArrayList<>(Bridge.getInstance().getProviders().values())) {
                java.lang.reflect.Method getSocket = provider.getConnector().getClass().getMethod("getSocket");
                getSocket.setAccessible(true);
                android.bluetooth.BluetoothSocket socket = (android.bluetooth.BluetoothSocket) getSocket.invoke(provider.getConnector());
                if (socket != null && socket.isConnected()) {
                    return socket;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * The next observer callback, idling the main looper while waiting; "timeout" after 10 s.
     */
    String next() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String event = this.events.poll(50, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
        }
        return "timeout";
    }

    public void onHypeStart() { this.events.add("start"); }
    public void onHypeStop(Error error) { this.events.add("stop " + error); }
    public void onHypeFailedStarting(Error error) { this.events.add("failed " + error.getDescription()); }
    public void onHypeReady() { this.events.add("ready"); }
    public void onHypeStateChange() { }
    public String onHypeRequestAccessToken(int reason) { return null; }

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
