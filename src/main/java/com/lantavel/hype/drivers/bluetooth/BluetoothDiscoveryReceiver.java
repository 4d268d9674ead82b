/*
 * Collects the results of Bluetooth Classic discovery broadcasts and reports them to a weakly held
 * DiscoveryListener. onReceive does no work itself: each intent becomes a DiscoveryIntentTask on
 * an executor. That task updates the found-device map, the discovering flag and the count of
 * pending UUID fetches. Once discovery has ended and no fetches are pending, each collected device
 * is reported through a DeviceFoundTask, flagged by whether its UUIDs include the service UUID,
 * and the map is then cleared.
 */
package com.lantavel.hype.drivers.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.lantavel.hype.TransportType;
import com.lantavel.hype.drivers.GattServiceHelper;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.Executor;

@TargetApi(Build.VERSION_CODES.KITKAT)
final class BluetoothDiscoveryReceiver extends BroadcastReceiver {
  /**
   * Keyed by device address, so a device found twice holds a single entry.
   */
  private HashMap discoveredDevices;

  boolean discovering;
  /**
   * Counts SDP UUID fetches still outstanding; reporting waits until this falls back to zero.
   */
  int pendingUuidRequests;

  /**
   * Raw weak reference that each task casts to DiscoveryListener when it runs.
   */
  WeakReference listener;
  BluetoothAdapter adapter;

  private Context context;

  public BluetoothDiscoveryReceiver(DiscoveryListener listener, BluetoothAdapter adapter, Context context) {
    this.listener = new WeakReference(listener);
    this.adapter = adapter;
    this.context = context;
    this.pendingUuidRequests = 0;
  }

  final HashMap getDiscoveredDevices() {
    if(discoveredDevices == null) discoveredDevices = new HashMap();
    return discoveredDevices;
  }

  public final boolean isDiscovering() {
    return this.discovering;
  }

  @Override
  public final void onReceive(Context context, final Intent intent) {
    final String action = intent.getAction();

    /* Discovery events are processed on a dedicated executor */

    Executor executor = GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothClassic);
    // The intent is handled later on the executor, so onReceive returns at once.
    executor.execute(new DiscoveryIntentTask(this, action, intent));
  }

  final void reportDiscoveredDevices() {
    // With nothing collected and discovery over, only the finish is reported.
    if((this.getDiscoveredDevices().size() == 0) && (!this.discovering)) {
      this.notifyDiscoveryFinished();
    }

    for (BluetoothDevice device : (Collection<BluetoothDevice>) this.getDiscoveredDevices().values()) {
      ParcelUuid[] deviceUuids = null;
      boolean hypeDevice = false;

      // A device with no cached UUIDs is reported as not carrying the service UUID.
      if((deviceUuids = device.getUuids()) != null) {
        hypeDevice = containsHypeUuid(deviceUuids);
      }

      this.reportDevice(device, hypeDevice);
    }

    // Cleared after reporting so that the next discovery run starts empty.
    this.getDiscoveredDevices().clear();
  }

  private static boolean containsHypeUuid(Parcelable[] uuids) {
    for (int i = 0; i < uuids.length; i++) {
      /* Look for service UUIDs in the discovered UUIDs */
      if(uuids[i].toString().equalsIgnoreCase(BluetoothUuids.SERVICE_UUID.toString())) {
        return true;
      }
    }

    return false;
  }

  final void notifyDiscoveryFinished() {
    /* The listener is notified on a dedicated executor */

    Executor executor = GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothClassic);
    executor.execute(new FinishDiscoveryTask(this));
  }

  private void reportDevice(BluetoothDevice foundDevice, boolean isHype) {
    /* The listener is notified on a dedicated executor */

    Executor executor = GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothClassic);
    executor.execute(new DeviceFoundTask(this, foundDevice, isHype));
  }
}
