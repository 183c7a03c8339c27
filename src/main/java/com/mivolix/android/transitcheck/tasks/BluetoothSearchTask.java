/*
 * Runs a Bluetooth discovery scan and reports over EventBus whether a device whose name contains
 * the bundle's VIN was seen. runTask registers discoveryReceiver on the application context for
 * found-device and discovery-finished broadcasts, then starts discovery. The receiver posts a
 * "SEARCH_FOUND" TokenTriple for each non-matching device, a "SEARCH_COMPLETE" triple with name
 * and address for the first match, and a bare "SEARCH_COMPLETE" when discovery ends without a
 * match. The deviceFound flag is shared by these callbacks, so each task instance posts at most
 * one "SEARCH_COMPLETE".
 */
package com.mivolix.android.transitcheck.tasks;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.tokens.TokenTriple;

import app.task.Task;
import app.util.Logger;

import org.greenrobot.eventbus.EventBus;

public class BluetoothSearchTask extends Task {
	private static final String TAG = BluetoothSearchTask.class.getSimpleName();

    /**
     * Substring looked for in each discovered device's name; taken from the bundle's "VIN" key,
     * defaulting to an empty string when the key is absent.
     */
    private final String vin;

	// Member fields
	private BluetoothAdapter bluetoothAdapter = null;

    /**
     * Set on the first matching device; from then on it suppresses SEARCH_FOUND posts and the
     * no-match SEARCH_COMPLETE at the end of discovery.
     */
    private Boolean deviceFound = false;

    public BluetoothSearchTask(Bundle bundle) {
        super(bundle, 1);
        vin = bundle.getString("VIN", "");

    }

    @Override
    public void runTask() {
		// Get the local Bluetooth adapter
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Only search when Bluetooth is on
        if (bluetoothAdapter.isEnabled()) {

            // Register for broadcasts when a device is discovered
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            // The finished action lets the receiver post the no-match result and unregister
            // itself.
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

            Context context = AppReve.getInstance().getApplicationContext();
            context.registerReceiver(discoveryReceiver, filter);

            // Results arrive asynchronously in discoveryReceiver; when Bluetooth is off, nothing
            // is registered and no event is ever posted.
            bluetoothAdapter.startDiscovery();
        }
	}
	
    // The BroadcastReceiver that listens for discovered devices and
    // reports when discovery is finished
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                // When discovery finds a device
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    String device_name = device.getName();
                    // The match is a substring test on the advertised name, not an equality check.
                    if (device_name.contains(vin)) {
                        if (deviceFound == false) {
                            deviceFound = true;
                            EventBus.getDefault().post(new TokenTriple("SEARCH_COMPLETE", device_name, device.getAddress()));
                        }

                        // Discovery is cancelled on every match, not only the first; the later
                        // finished broadcast finds deviceFound set and only unregisters.
                        bluetoothAdapter.cancelDiscovery();
                    } else {
                        if (deviceFound == false) {
                            EventBus.getDefault().post(new TokenTriple("SEARCH_FOUND", device_name, device.getAddress()));
                        }
                    }

                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    if (deviceFound == false) {
                        EventBus.getDefault().post(new TokenTriple("SEARCH_COMPLETE"));
                    }

                    Context ctxt = AppReve.getInstance().getApplicationContext();
                    // The receiver unregisters itself here, so further broadcasts are not handled
                    // for this scan.
                    ctxt.unregisterReceiver(discoveryReceiver);
                }
            } catch (Exception e) {
                // Any exception while handling a broadcast is recorded and logged, and that
                // broadcast is otherwise dropped.
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG, e.getMessage());
            }
        }
    };
}
