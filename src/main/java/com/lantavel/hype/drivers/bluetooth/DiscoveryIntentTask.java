/*
 * Applies one discovery broadcast to the receiver's state, away from the broadcast thread. Found
 * devices are collected and discovery start is forwarded to the listener. When discovery ends,
 * devices are either reported at once or held until SDP UUID fetches finish, whose results arrive
 * as UUID broadcasts.
 */
package com.lantavel.hype.drivers.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;

import com.lantavel.hype.TransportType;
import com.lantavel.hype.drivers.GattServiceHelper;

import java.util.Collection;
import java.util.concurrent.Executor;

final class DiscoveryIntentTask implements Runnable {
  private String action;
  private Intent intent;

  private BluetoothDiscoveryReceiver receiver;

  DiscoveryIntentTask(BluetoothDiscoveryReceiver receiver, String action, Intent intent) {
    this.receiver = receiver;
    this.action = action;
    this.intent = intent;
  }

  @Override
  public final void run() {
    switch(action) {
      /* When discovery finds a device */
      case BluetoothDevice.ACTION_FOUND: {
        /* Get the BluetoothDevice object from the Intent */
        BluetoothDevice device =
                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        // The device extra may be absent, in which case the broadcast is ignored.
        if(device != null) {
          /* Device advertises Bluetooth Classic services */
          if((device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC)
                  || (device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL)) {

            /* If the device is not already paired, add it to the devices list */

            if(device.getBondState() != BluetoothDevice.BOND_BONDED) {
              // Bonded devices and low-energy-only devices are never collected.
              receiver.getDiscoveredDevices().put(device.getAddress(), device);
            }
          }
        }

        break;
      }

      case BluetoothDevice.ACTION_UUID: {
        // The guard keeps the count from going negative on UUID broadcasts nobody waited for. For
        // example, with two fetches the count goes from 2 to 1 to 0, and the second arrival
        // reports the collected devices.
        if(receiver.pendingUuidRequests > 0) {
          receiver.pendingUuidRequests--;
        }

        if(receiver.pendingUuidRequests == 0) {
          receiver.reportDiscoveredDevices();
        }

        break;
      }

      case BluetoothAdapter.ACTION_DISCOVERY_STARTED: {
        receiver.discovering = true;

        Executor executor = GattServiceHelper.getSingleThreadExecutor(TransportType.BluetoothClassic);
        executor.execute(new StartDiscoveryTask(receiver));
        break;
      }
      case BluetoothAdapter.ACTION_DISCOVERY_FINISHED: {
        receiver.discovering = false;

        if((receiver.getDiscoveredDevices().size() == 0)) {
          receiver.notifyDiscoveryFinished();
        } else {
          /* Below API level 20 the UUIDs of each device are fetched before reporting */
          for(BluetoothDevice device : (Collection<BluetoothDevice>) (receiver.getDiscoveredDevices().values())) {
            // From API 20 on no fetch is started, so the count stays at zero and devices are
            // reported right away with whatever UUIDs they already carry.
            if((Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)&& (device.fetchUuidsWithSdp())) {
              receiver.pendingUuidRequests++;
            }
          }

          if(receiver.pendingUuidRequests == 0) {
            receiver.reportDiscoveredDevices();
          }
        }
        break;
      }

      // Link and pairing broadcasts cause no change.
      case BluetoothDevice.ACTION_ACL_CONNECTED:
        break;
      case BluetoothDevice.ACTION_ACL_DISCONNECTED:
        break;
      case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
        break;
      case BluetoothDevice.ACTION_PAIRING_REQUEST:
        /* A pairing request is left to the system, which asks the user to confirm it */
        break;
    }
  }
}
