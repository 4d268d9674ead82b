/*
 * Runs an RFCOMM server on the Bluetooth Classic adapter and turns each accepted socket into a
 * provider that it reports upward. startDriver checks that an adapter exists and is enabled. It
 * then starts the server thread, or reports started at once if the thread already runs. Each
 * accepted socket gets a connector with a random identifier; once connected, the socket is wrapped
 * in a reader stream, a throttled writer stream, a channel, a transport and a provider, and the
 * provider is kept in a map under that identifier. Disconnection or invalidation removes the
 * provider and reports it failed, and a stopped or failed server thread is dropped so the next
 * start builds a new one.
 */
package com.lantavel.hype.drivers.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;

import com.lantavel.hype.Error;
import com.lantavel.hype.ErrorCode;
import com.lantavel.hype.drivers.Advertiser;
import com.lantavel.hype.drivers.BluetoothCommons.BluetoothStateListener;
import com.lantavel.hype.drivers.BluetoothCommons.BluetoothStateMonitor;
import com.lantavel.hype.drivers.Commons.AdvertiserDriver;
import com.lantavel.hype.drivers.Connector;
import com.lantavel.hype.drivers.ConnectorDelegate;
import com.lantavel.hype.drivers.ConnectorInvalidationDelegate;
import com.lantavel.hype.drivers.Provider;
import com.lantavel.hype.drivers.bluetooth.socket.BluetoothReader;
import com.lantavel.hype.drivers.bluetooth.socket.BluetoothWriter;
import com.lantavel.hype.drivers.classic.server.RfcommServerListener;
import com.lantavel.hype.drivers.classic.server.RfcommServerThread;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
final class BluetoothAdvertiser extends AdvertiserDriver implements BluetoothStateListener,
                                                       RfcommServerListener, ConnectorDelegate,
                                                          ConnectorInvalidationDelegate {
  /* Bluetooth support */

  private BluetoothAdapter        adapter;
  private BluetoothManager        bluetoothManager;

  /**
   * Created lazily by getAdvertiserTask and set back to null when the server stops, fails to start
   * or errors, so the next start gets a fresh thread.
   */
  private RfcommServerThread advertiserTask;
  /**
   * Raw map from connector identifier to provider. An entry exists only from the connector's
   * connected callback until its disconnection or invalidation.
   */
  private Map                                                               providers;

  public BluetoothAdvertiser(String identifier, int transportType, Context context) {
    super(identifier, transportType, context);
    // Registers for adapter on/off events, which arrive as onAvailable and onUnavailable.
    BluetoothStateMonitor.addListener(this);
  }

  /**
   * Fetches the system Bluetooth service and its adapter once and caches them. If either is
   * missing it reports a start failure and returns null, so the lookup runs again on the next
   * call.
   */
  private BluetoothAdapter getAdapter() {
    if(adapter == null) {
      if (bluetoothManager == null) {
        bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager == null) {
          notifyAdapterNotSupported();
          return null;
        }
      }

      adapter = bluetoothManager.getAdapter();
      if(adapter == null) {
        notifyAdapterNotSupported();
      }
    }

    return adapter;
  }

  private Map getProviders() {
    if(providers == null) {
      providers = new HashMap();
    }

    return providers;
  }

  private void notifyAdapterNotSupported() {
    super.onFailedStarting(this, new Error(ErrorCode.AdapterNotSupported, "Adapter not supported.", "", ""));
  }

  private RfcommServerThread getAdvertiserTask() {
    if(advertiserTask == null) {
      // The thread keeps the adapter returned here; a different adapter is only picked up after
      // the field is reset to null.
      advertiserTask = new RfcommServerThread(getAdapter(), this, getContext());
    }

    return advertiserTask;
  }

  private void removeProvider(String identifier){
    getProviders().remove(identifier);
  }

  /* AdvertiserDriver methods */

  @Override
  public final void startDriver() {
    /* No adapter, no service */
    if (this.getAdapter() == null) {
      // Each failed check reports to the driver base and returns before the server thread is
      // touched.
      super.onFailedStarting(this, new Error(ErrorCode.AdapterNotSupported, "Adapter doesn't exist.", "", ""));
      return;
    }

    if(this.getAdapter().isEnabled() == false) {
      super.onFailedStarting(this, new Error(ErrorCode.AdapterDisabled, "Adapter is off", "", ""));
      return;
    }

    // A server that is already running counts as started, so a repeated start reports success
    // instead of starting the thread a second time.
    if(this.getAdvertiserTask().isRunning()) this.onServerStarted();
    else                                     this.getAdvertiserTask().start();
  }

  @Override
  public final void stopDriver() {
    // Because getAdvertiserTask is lazy, stopping before any start creates a server thread just to
    // shut it down.
    this.getAdvertiserTask().shutdown();
  }

  /* RfcommServerListener methods */

  @Override
  public final void onConnected(BluetoothSocket socket) {
    // The random identifier later keys the providers map. connect is called with null metadata.
    Connector connector = new BluetoothSocketConnector(UUID.randomUUID().toString(), getTransportType(), socket);
    // This advertiser receives both the connection callbacks and the invalidation callback of
    // every connector it creates.
    connector.setDelegate(this);
    connector.setInvalidationDelegate(this);
    connector.connect(null);
  }

  @Override
  public final void onServerStarted() {
    super.onStarted(this);
  }

  @Override
  public final void onServerFailedStarting(Error error) {
    /* The server thread has ended; a new one is created on the next start */
    this.advertiserTask = null;
    super.onFailedStarting(this, error);
  }

  @Override
  public final void onServerStopped() {
    /* Reset the server thread so that a new one is created on the next start */
    this.advertiserTask = null;
    this.notifyStopped(null);
  }

  @Override
  public final void onServerError(Error error) {
    // Resets the thread the same way as a clean stop, but passes the error along with the stop
    // report.
    this.advertiserTask = null;
    this.notifyStopped(error);
  }

  /**
   * Clean stops and error stops share this one base call; a null error marks a clean stop.
   */
  private void notifyStopped(Error error) {
    super.onStopped(this, error);
  }

  /* ConnectorDelegate methods */

  @Override
  public final void connected(Connector connector) {
    // The reader and writer share the connector's socket. The reader feeds a plain stream and the
    // writer a throttled one, and both are marked reliable.
    BluetoothWriter writer = new BluetoothWriter(((BluetoothSocketConnector) connector).getSocket());
    BluetoothReader reader = new BluetoothReader(((BluetoothSocketConnector) connector).getSocket());

    BluetoothStream stream = new BluetoothStream(connector.getIdentifier(), connector.getTransportType(), true, reader, connector);
    ThrottledBluetoothStream throttledStream = new ThrottledBluetoothStream(connector.getIdentifier(), connector.getTransportType(), true, writer, connector);

    BluetoothChannel channel = new BluetoothChannel(connector.getIdentifier(), getTransportType(), stream, throttledStream);
    // The transport carries only the reliable channel; its unreliable slot is null.
    BluetoothTransport transport = new BluetoothTransport(connector.getIdentifier(), this.getTransportType(), channel, null);
    BluetoothProvider provider = new BluetoothProvider(connector.getIdentifier(), connector.getTransportType(), connector, transport);

    // Stored under the connector identifier so that disconnected and onInvalidated can find and
    // remove it later.
    getProviders().put(connector.getIdentifier(), provider);
    super.onProviderFound(this, provider);
  }

  @Override
  public final void disconnected(Connector connector, Error error) {
    Provider provider;
    // Only connectors that reached connected have a provider, so a disconnection of any other
    // connector is ignored.
    if((provider = (Provider) getProviders().get(connector.getIdentifier())) != null) {
      this.removeProvider(connector.getIdentifier());
      super.onProviderFailed(this, provider, error);
    }
  }

  /**
   * No provider exists before connecting, so a failed connection is dropped without a report.
   */
  @Override
  public final void failedConnecting(Connector connector, Error err) {
  }

  @Override
  public final void changedState(Connector connector) {
  }

  /* ConnectorInvalidationDelegate methods */

  @Override
  public final void onInvalidated(Connector connector, Error err) {
    // Reports the failure first and removes the entry afterwards. A later invalidation or
    // disconnect for the same connector finds nothing and does nothing.
    if(this.getProviders().get(connector.getIdentifier()) != null) {
      super.onProviderFailed(this, (Provider) this.getProviders().get(connector.getIdentifier()), err);
      this.removeProvider(connector.getIdentifier());
    }
  }

  /* BluetoothStateListener methods */

  @Override
  public final void onAvailable() {
    // Only forwarded to the driver base; the server is not restarted here.
    super.onAdapterReady(this);
  }

  @Override
  public final void onUnavailable() {
    // The server is shut down only while the driver is starting or running; in any other state
    // nothing happens.
    if((super.getState() == Advertiser.State.Running)|| (super.getState() == Advertiser.State.Starting))
      this.getAdvertiserTask().shutdown();
  }

  /**
   * Ends the accepted links; a copy is walked, as the disconnections remove them from the map.
   */
  @Override
  public final void dispose() {
    // Only connectors that reached connected are in the map, so connectors still connecting are
    // not disconnected here.
    for (Object provider : getProviders().values().toArray()) {
      ((Provider) provider).getConnector().disconnect();
    }
  }
}
