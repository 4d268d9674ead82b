package com.lantavel.hype;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import com.lantavel.hype.drivers.net.NsdConfig;
import com.lantavel.hype.example.Greeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The host's part of the example, apart from the app (Greeter): one peer per process under
 * Robolectric; One and Two are the two processes, which the "example" Maven profile runs side by
 * side. Host binds the service, grants the permissions and brings Wi-Fi up. NSD, which Robolectric
 * keeps per process, is handed over through files in target/example-nsd: each peer writes its
 * registered service's name and port, and the other's NSD finds that service and resolves it to
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ExamplePeer {

    public static final class One extends ExamplePeer { }
    public static final class Two extends ExamplePeer { }

    private static final File NSD = new File("target/example-nsd");

    @Test
    public void run() throws Exception {
        Host host = new Host();
        host.grant(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE);
        host.wifiNetwork(true);
        new Greeter("peer " + this.getClass().getSimpleName().toLowerCase()).start(host.app);

        NSD.mkdirs();
        ShadowNsdManager nsd = shadowOf(host.app.getSystemService(NsdManager.class));
        File own = new File(NSD, NsdConfig.getServiceName());
        String found = null;
        boolean received = false;
        boolean delivered = false;
        // Until this peer's greeting is delivered and the other's received (or a minute); then one
        // leaves after a second and two stays until it has lost one (or five seconds)
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            // This peer's service, once registered, for the other process
            NsdServiceInfo registered = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(host.nsdService(own.getName())));
            if (registered != null && !own.exists()) {
                Files.write(own.toPath(), String.valueOf(registered.getPort()).getBytes());
            }
            // The other's, found once the discovery runs, resolved if this side asks
            for (File other : NSD.listFiles()) {
                if (!other.equals(own) && found == null && host.nsdFound(other.getName())) {
                    found = other.getName();
                }
                if (other.getName().equals(found)) {
                    host.nsdResolved(found, Integer.parseInt(new String(Files.readAllBytes(other.toPath()))));
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            String event = String.valueOf(host.events.poll(100, TimeUnit.MILLISECONDS));
            received |= event.startsWith("received");
            delivered |= event.startsWith("delivered");
            if (received && delivered) {
                end = event.startsWith("lost") ? 0 : Math.min(end, System.currentTimeMillis() + (this instanceof One ? 1000 : 5000));
            }
        }
        own.delete();
        Hype.stop();
    }
}
