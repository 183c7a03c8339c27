package com.mivolix.android.transitcheck.tasks;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;

import app.task.SimpleTask;
import app.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

/**
 * Subclasses use inputStream and outputStream inside onConnected. The socket is closed and the
 * receiver unregistered once performWork returns. onFailed reasons are 0 for a bad address, 1 for
 * a failed connect, 2 for an absent or disabled adapter, and 3 for an exception in onConnected or
 * on close.
 */
public abstract class BluetoothDeviceTask extends SimpleTask {

    private static final String logTag = BluetoothDeviceTask.class.getSimpleName();
    /**
     * Standard Serial Port Profile UUID.
     */
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private String macAddress;

    BluetoothDevice device;

    private BluetoothAdapter bluetoothAdapter;
    BluetoothSocket socket;
    InputStream inputStream;
    OutputStream outputStream;

    private Boolean receiverRegistered = false;

    /**
     * Constructor
     * @param params - parameters passed with the bundle
     * @param taskId - ID of the task
     */
    public BluetoothDeviceTask (Bundle params, int taskId) {
        super(params, taskId);
        // A missing MAC address becomes "", which fails the address check and reports reason 0.
        macAddress = params.getString ("MAC_ADDRESS", "");
    }

    abstract void onPairingRequested();
    abstract void onConnected();
    abstract void onFailed (int reason);

    /**
     * Broadcast receiver for all Bluetooth pairing requests.
     */
    private final BroadcastReceiver pairingReceiver = new BroadcastReceiver() {

        @Override
        @SuppressLint("MissingPermission")
        public void onReceive(Context context, Intent intent) {

            // Pairing broadcasts are ignored until connect has set device.
            if (device != null) {
                try {
                    onPairingRequested();

                    if (device.setPairingConfirmation (true)) {
                        // cancelPairingUserInput is reached by reflection because it is not in the
                        // public BluetoothDevice API.
                        Method m = device.getClass().getMethod ("cancelPairingUserInput");
                        m.invoke (device);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Logger.logFatal(logTag, e.getMessage());
                }
            }
        }
    };

    /**
     * Connect to the MAC address given.
     * @return true if able to connect, otherwise false.
     */
    private boolean connect() {

        boolean res = false;

        // The receiver is registered only for an unpaired device, and receiverRegistered tells
        // performWork to unregister it.
        if (!isPaired (macAddress)) {
            IntentFilter filter = new IntentFilter("android.bluetooth.device.action.PAIRING_REQUEST");
        	AppReve.getInstance2().getApplicationContext().registerReceiver(pairingReceiver, filter);
        	receiverRegistered = true;
        }

        try {
            device = bluetoothAdapter.getRemoteDevice (macAddress);

            if (device != null) {
                socket = device.createRfcommSocketToServiceRecord (sppUuid);

                // Streams are taken only after connect succeeds. On an exception the socket is
                // closed and false is returned.
                if ((socket != null) && (!socket.isConnected())) {
                    socket.connect();

                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();

                    res = true;
                }
            }
        } catch (Exception ex) {
            try {
                Log.e (logTag, "Closing exception socket");
                if (socket != null) socket.close();
            } catch (IOException e) {
                Log.e (logTag, "Could not close the client socket", e);
            }
        }

        Log.e(logTag, res ? "Connected to socket" : "Unable to connect to socket");
        return res;
    }

    /**
     * Returns true if the MAC address passed is already paired.
     * @param macId - the device Mac ID to check.
     * @return true if the device is already paired, otherwise false
     */
    private Boolean isPaired (String macId) {

        boolean found = false;
        // Discovery is cancelled first because it slows down connection attempts.
        bluetoothAdapter.cancelDiscovery();
        Set<BluetoothDevice> boundedDevices = bluetoothAdapter.getBondedDevices();

        for (BluetoothDevice device : boundedDevices) {
            // matches treats macId as a regular expression. A valid address holds only hex digits
            // and colons, so this is an exact, case-sensitive comparison.
            found = (device.getAddress().matches (macId));
            if (found) break;
        }
        return found;
    }

    @Override
    public void performWork() {

        int reason;

        // make sure the macAddress is a valid format
        if (BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            // get the default adapter
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if ((bluetoothAdapter != null) && (bluetoothAdapter.isEnabled())) {

                if (connect()) {
                    try {
                        onConnected();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        Logger.logFatal(logTag, e.getMessage());
                        reason = 3;
                        onFailed(reason);
                    }
                } else {
                    reason = 1;
                    onFailed(reason);
                }
            } else {
                reason = 2;
                onFailed (reason);
            }

            // close the open socket if it's connected
            try {
                // The socket is closed on every path, so onFailed can be called twice in one run,
                // after onConnected fails and again on close.
                if (socket != null) socket.close();
            } catch (Exception ex) {
                reason = 3;
                onFailed (reason);
            }

            if (receiverRegistered) {
            	AppReve.getInstance2().getApplicationContext().unregisterReceiver(pairingReceiver);
            }

        } else {
            // macAddress is invalid
            reason = 0;
            onFailed (reason);
        }
    }

    /**
     * Expects socket to be non-null, that is, called after connect created it.
     */
    void closeSocket() {
    	try {
    		socket.close();
    	} catch (IOException e) {
    		Log.e (logTag, "Could not close the client socket", e);
        }
    }
}
