/*
 * Reads identifying data and a distance reading from the Bluetooth module at the bundle's MAC
 * address, and reports the outcome on the default EventBus. runTask calls readData, which checks
 * that Bluetooth is on and calls connect to open an RFCOMM socket. The distance, serial-number and
 * version commands then run in that order over the socket's streams, filling data, firstValue and
 * secondValue. When the module is not bonded, connect registers pairingReceiver so the pairing
 * request is answered with the PIN it sets. runTask's finally block closes the socket and
 * unregisters the receiver whatever the outcome.
 */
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
import android.os.SystemClock;

import app.fetch.DistanceCommand;
import app.fetch.SerialNumberCommand;
import app.fetch.VersionCommand;
import app.task.Task;
import app.util.Logger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class BluetoothModuleVerifyTask extends Task {

    private static final String TAG = BluetoothModuleVerifyTask.class.getSimpleName();
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB") ;
    /**
     * Set once from the bundle's "MAC" entry. It is used both for the bond check and for
     * getRemoteDevice.
     */
    private final String mac;
    /**
     * Assigned in connect before socket.connect can trigger pairing. Until then, pairingReceiver's
     * null check makes it ignore requests, including any that arrive right after registration.
     */
    private BluetoothDevice device = null;
    private BluetoothSocket socket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Holds the serial number followed directly by the version, with no separator. For example,
     * serial "AB12" and version "3.1" give "AB123.1".
     */
    private String data = null;
    /**
     * firstValue holds the distance in miles cast to int, and secondValue holds the status byte
     * from the distance command. Both stay null until a read succeeds.
     */
    private Integer firstValue = null;
    private Integer secondValue = null;

    // Answers pairing requests for the module with a fixed PIN
    private final BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
        @Override
        @SuppressLint("MissingPermission")
        public void onReceive(Context context, Intent intent) {
            if (device != null) {
                try {
                    device.setPin("1234".getBytes(StandardCharsets.UTF_8));
                    boolean res = device.setPairingConfirmation(true);

                    // The two-second wait and the reflective call to cancelPairingUserInput run
                    // only when confirmation was accepted. Any failure here, including that method
                    // not being found, lands in the catch and is only logged.
                    if (res) {
                        SystemClock.sleep(2000);
                        Method m2 = device.getClass().getMethod("cancelPairingUserInput");
                        m2.invoke(device);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Logger.logFatal(TAG, e.getMessage());
                }
            }
        }
    };

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Matches the pairing-request broadcast. It is used only while connect has pairingReceiver
     * registered.
     */
    private final IntentFilter pairingFilter = new IntentFilter("android.bluetooth.device.action.PAIRING_REQUEST");

    public BluetoothModuleVerifyTask(Bundle bundle) {
        super(bundle, 3);
        mac = bundle.getString("MAC");
    }

    private boolean connect() {

        // The receiver is registered only for unbonded modules. runTask's finally block always
        // tries to unregister it and ignores the IllegalArgumentException this gives for bonded
        // ones.
        if (!isBonded(mac)) {

            AppReve app = AppReve.getInstance2();
            Context appContext = app.getApplicationContext();
            appContext.registerReceiver(pairingReceiver, pairingFilter);
        }

        try {
            device = adapter.getRemoteDevice(mac);
            // Discovery is cancelled before connecting because an active scan slows RFCOMM
            // connection setup.
            adapter.cancelDiscovery();
            // An insecure RFCOMM socket does not require an authenticated link key.
            socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);

            // A freshly created socket is not connected, so this branch is the normal path.
            // connect blocks until the link is up or throws, and the streams are taken only after
            // that.
            if (!socket.isConnected()) {
                socket.connect();
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                return true;
            }


        } catch (Exception ex) {
            // Connection failures are logged but not recorded in Crashlytics. They become a false
            // return, which runTask reports as "Bluetooth Device not found".
            Logger.logFatal(TAG, ex.getMessage());
            return false;
        }

        return false;

    }

    private Boolean isBonded(String mac) {

        adapter.cancelDiscovery();

        for (BluetoothDevice d : adapter.getBondedDevices()) {
            if (d.getAddress().matches(mac)) {
                return true;
            }
        }

        return false;
    }

    private boolean readData() {

        try {

            // The adapter is checked before connecting so a disabled adapter gives a readable
            // message. The BluetoothException thrown here is caught just below and rethrown with
            // the same text.
            if (!adapter.isEnabled()) {
                throw new BluetoothException("Bluetooth is disabled. Turn on Bluetooth.");
            }

            boolean conn = connect();

            if (conn) {

                DistanceCommand dc = new DistanceCommand(false);

                // All three commands share one connection and run in a fixed order. The distance
                // fields are copied right after the distance command completes.
                dc.execute(inputStream, outputStream);

                secondValue = dc.getStatusByte();
                firstValue = (int) dc.getDistanceMiles();

                SerialNumberCommand sc = new SerialNumberCommand();
                sc.execute(inputStream, outputStream);

                VersionCommand vc = new VersionCommand();
                vc.execute(inputStream, outputStream);

                data = sc.getSerialNumber() + vc.getVersion();

                return true;
            }

        } catch (Exception ex) {

            // Every read failure is recorded and rethrown as BluetoothException. runTask then
            // posts _FAILED with this message instead of the "not found" text.
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG, ex.getMessage());
            throw new BluetoothException(ex.getMessage());
        }

        return false;

    }

    @Override
    public void runTask() {

        try {


            if (mac.isEmpty()) {
                throw new BluetoothException("No MAC Address available to read.");
            }

            if (readData()) {

                EventBus.getDefault().post(new VerifyEvent("_COMPLETE", data, firstValue, secondValue));

            } else {

                // _FAILED events carry null for both numbers. VerifyEvent's int getters unbox
                // these, so they must only be read on _COMPLETE events.
                EventBus.getDefault().post(new VerifyEvent("_FAILED", "Bluetooth Device not found", null, null));
            }

        } catch (Exception ex) {

            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG, ex.getMessage());
            EventBus.getDefault().post(new VerifyEvent("_FAILED", ex.getMessage(), null, null));

        } finally {
            // socket is still null when connect failed before creating it, so the close is skipped
            // in that case.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    Logger.logFatal(TAG, e.getMessage());
                }
            }
            try {
                AppReve.getInstance2().getApplicationContext().unregisterReceiver(pairingReceiver);
            } catch (IllegalArgumentException ignored) {
                // The receiver was not registered because the module was already bonded.
            }
        }

    }

    /**
     * Unchecked, so readData and runTask can throw it without declaring it, and their generic
     * catches handle it.
     */
    class BluetoothException extends RuntimeException {

        BluetoothException(String message) {
            super(message);
        }
    }

    public class VerifyEvent {
        private final String status;
        private final String message;
        private final Integer firstValue;
        private final Integer secondValue;

        VerifyEvent(String status, String message, Integer firstValue, Integer secondValue) {
            super();
            this.status = status;
            this.message = message;
            this.firstValue = firstValue;
            this.secondValue = secondValue;
        }

        public int getSecondValue() {
            return secondValue;
        }

        public int getFirstValue() {
            return firstValue;
        }

        public String getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }
    }


}
