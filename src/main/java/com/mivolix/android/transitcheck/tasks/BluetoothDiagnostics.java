/*
 * Runs one Bluetooth diagnostics session against a vehicle's module on its own thread and reports
 * progress text, key/value readings and a final outcome through DiagnosticsListener. run resolves
 * the vehicle and its stored MAC addresses from the app database and checks that the adapter is
 * on. connectToModule then tries each address in turn, registering pairingReceiver to answer
 * pairing requests when an address is not yet bonded. Once a socket is open, command objects run
 * one after another on the shared input and output streams, and the DiagnosticsType picks which
 * set runs. At the end the socket is closed, the receiver is unregistered if it was registered,
 * and onFinished is called once.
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
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.activities.ActivityDiagnostics;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.inspection.VehicleModule;
import app.fetch.AckCommand;
import app.fetch.ChannelStatusCommand;
import app.fetch.ConfigFetch;
import app.fetch.DistanceCommand;
import app.fetch.ErrorCodeCommand;
import app.fetch.ProfileFetch;
import app.fetch.SensorReadingsCommand;
import app.fetch.SerialNumberCommand;
import app.fetch.SettingsFetch;
import app.fetch.StatusCommand;
import app.fetch.SyncFetch;
import app.fetch.VersionCommand;
import app.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

public class BluetoothDiagnostics extends Thread {
    private static final String TAG = BluetoothDiagnostics.class.getSimpleName();
    /**
     * Passed to createInsecureRfcommSocketToServiceRecord to select the remote service the RFCOMM
     * socket connects to.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Asset tag or VIN as the caller gave it; run turns it into the numeric database id through
     * Vehicle.loadByAssetTagOrVin.
     */
    private final String vehicleId;
    private final DiagnosticsListener callback;
    private final ActivityDiagnostics.DiagnosticsType mode;

    /**
     * Filled in by run and connectToModule on this thread, while pairingReceiver reads
     * remoteDevice from the main thread, where registerReceiver without a handler delivers
     * broadcasts.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothDevice remoteDevice = null;
    private BluetoothSocket socket = null;

    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    private String[] macAddresses = null;
    private String connectedMac = null;
    /**
     * Set when the pairing receiver is registered, so it is registered at most once per session
     * and run unregisters it only when this is true.
     */
    private Boolean pairingReceiverEnabled = false;
    /**
     * Built at the start of run; it must exist before connectToModule registers the receiver with
     * it.
     */
    private IntentFilter pairingFilter = null;

    // Receives the diagnostics output
    public interface DiagnosticsListener {
        void onMessage(String message);
        void onKeyValue(String key, String value);
        /**
         * Success gives an empty error with code 0; failure gives the error text with code 1.
         */
        void onFinished(String error, Integer code);
    }

    public BluetoothDiagnostics(DiagnosticsListener callback, String vehicleId, ActivityDiagnostics.DiagnosticsType mode) {
        this.vehicleId = vehicleId;
        this.callback = callback;
        this.mode = mode;
    }

    /**
     * Tries each stored address in order and stops at the first socket that connects, leaving
     * socket, both streams and connectedMac set for run. A failure on one address is logged and
     * the loop moves on. It returns false if the list is null or empty or every attempt fails.
     * Example: for addresses A and B where A throws on connect, B is tried, and if it connects
     * connectedMac becomes B.
     */
    private boolean connectToModule() {
        boolean result = false;

        if (macAddresses != null && macAddresses.length >= 1) {
            // Loop through mac addresses until we get a connection
            for (String macAddress : macAddresses) {
                callback.onMessage("ATTEMPTING TO CONNECT TO MODULE VIA MAC ADDRESS: " + macAddress);

                // Only an unbonded address needs the auto-pairing receiver; the flag stops a
                // second unbonded address from registering it again.
                if (!isBonded(macAddress) && !pairingReceiverEnabled) {
                    AppReve.getInstance().getApplicationContext().registerReceiver(pairingReceiver, pairingFilter);
                    pairingReceiverEnabled = true;
                }

                try {
                    remoteDevice = bluetoothAdapter.getRemoteDevice(macAddress);
                    // An active discovery scan slows connection attempts, so it is cancelled
                    // before each connect.
                    bluetoothAdapter.cancelDiscovery();
                    socket = remoteDevice.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID);

                    // If the socket already reports connected, nothing is stored and the loop goes
                    // on to the next address.
                    if (!socket.isConnected()) {
                        // connect blocks until it connects or throws, so the streams and
                        // connectedMac are only set after success.
                        socket.connect(); // Throws exception on failure
                        inputStream = socket.getInputStream();
                        outputStream = socket.getOutputStream();

                        connectedMac = macAddress;
                        result = true;
                        break;
                    }

                } catch (Exception e) {
                    Logger.logFatal(TAG, e.getMessage());
                }
            }

        } else { // No mac Addresses
            callback.onMessage("NO MAC ADDRESSES ARE STORED IN DB TO ATTEMPT CONNECTION");
        }

        return result;
    }

    /**
     * Compares the address with every bonded device; matches treats macAddress as a regular
     * expression, which for a plain colon-separated address matches only that exact string. With
     * no bonded devices the result is false.
     */
    private Boolean isBonded(String macAddress) {
        bluetoothAdapter.cancelDiscovery();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        boolean result = false;

        for (BluetoothDevice pairedDevice : pairedDevices) {
            if (pairedDevice.getAddress().matches(macAddress)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * While connecting, answers every pairing-request broadcast by setting a fixed PIN on the
     * device being connected and confirming pairing. After a confirmed pairing it waits two
     * seconds and broadcasts CLOSE_SYSTEM_DIALOGS to dismiss the pairing dialog. It does nothing
     * until connectToModule has chosen a remoteDevice.
     */
    private final BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
        @Override
        @SuppressLint("MissingPermission")
        public void onReceive(Context context, Intent intent) {
            if (remoteDevice != null) {
                try {
                    String pin = "1234";
                    byte[] pinBytes;
                    pinBytes = pin.getBytes(StandardCharsets.UTF_8);
                    remoteDevice.setPin(pinBytes);
                    // Pairing method
                    boolean response = remoteDevice.setPairingConfirmation(true);
                    if (response){
                        SystemClock.sleep(2000);
                        AppReve.getInstance().getApplicationContext().sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
                    }

                } catch (Exception e) {
                    // Errors here are recorded and logged only; the listener is not told.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Logger.logFatal(TAG, e.getMessage());
                }
            }
        }
    };

    @SuppressLint("MissingPermission")
    @Override
    public void run() {
        Log.d(TAG, "Start");
        // status stays 1 unless a branch below records an error and sets it to 0; error holds the
        // text later passed to onFinished.
        String error = "";
        boolean result = true;
        int status = 1;

        // Created before connectToModule, which registers pairingReceiver with this filter.
        pairingFilter = new IntentFilter("android.bluetooth.device.action.PAIRING_REQUEST");

        // Get mac addresses from db
        SQLiteDatabase db = AppReve.getInstance().getDatabase();
        Vehicle vehicle = new Vehicle(db);
        vehicle.loadByAssetTagOrVin(vehicleId);
        // This local Integer shadows the vehicleId field for the rest of run, so from here
        // vehicleId is the database id, not the asset tag or VIN.
        Integer vehicleId = vehicle.getVehicleId();

        // A null or empty result is reported by connectToModule as no stored addresses, and the
        // session then fails.
        macAddresses = VehicleModule.getMacAddresses(db, vehicleId, 1);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        callback.onMessage("----- PTM BLUETOOTH DIAGNOSTICS STARTED -----\n");

        if (bluetoothAdapter.isEnabled()) {
            callback.onMessage("BLUETOOTH IS ENABLED");

            // On success connectToModule has set socket, inputStream, outputStream and
            // connectedMac, which everything below relies on.
            result = connectToModule();
            if (result) {
                callback.onMessage("\nCONNECTED TO MODULE VIA MAC ADDRESS: " + connectedMac);

                // Run diagnostics - Call command objects - Switch cases based on state
                try {
                    // Each command writes its request and reads its reply on the shared streams
                    // before the next starts, so the order of execute calls is the order of the
                    // exchange with the module. Any exception skips the remaining commands and
                    // ends the session as failed.
                    switch (mode) {
                        case REGULAR:
                            // REGULAR sends only an ack and a distance read, and reports two
                            // key/value pairs instead of text lines.
                            new AckCommand().execute(inputStream, outputStream);

                            DistanceCommand distanceCommand = new DistanceCommand(false);
                            distanceCommand.execute(inputStream, outputStream);

                            // Narrowed to int before it becomes the string sent under MILEAGE.
                            int mileage = (int) distanceCommand.getDistanceMiles();
                            // The FUEL key carries the status byte of the distance reply.
                            callback.onKeyValue("FUEL", distanceCommand.getStatusByte()+"");
                            callback.onKeyValue("MILEAGE", mileage+"");
                            break;

                        case ADMINISTRATOR:
                            // ADMINISTRATOR runs the full command sequence and reports every value
                            // as a text line through onMessage.
                            AckCommand ackCommand = new AckCommand();
                            ackCommand.execute(inputStream, outputStream);

                            SerialNumberCommand snCommand = new SerialNumberCommand();
                            snCommand.execute(inputStream, outputStream);

                            VersionCommand versionCommand = new VersionCommand();
                            versionCommand.execute(inputStream, outputStream);
                            callback.onMessage("VIN: " + snCommand.getSerialNumber() + versionCommand.getVersion());

                            distanceCommand = new DistanceCommand(false);
                            distanceCommand.execute(inputStream, outputStream);

                            callback.onMessage("\nFUEL LEVEL: " + distanceCommand.getStatusByte());
                            callback.onMessage("MILES: " + distanceCommand.getDistanceMiles());
                            callback.onMessage("KILOMETERS: " + distanceCommand.getDistanceKilometers());
                            callback.onMessage("IDLE: " + distanceCommand.getValueWord());
                            callback.onMessage("VSS: " + distanceCommand.getIndexByte());
                            callback.onMessage("MIL ON: " + distanceCommand.isModeOn());

                            SensorReadingsCommand sensorCommand = new SensorReadingsCommand();
                            sensorCommand.execute(inputStream, outputStream);

                            callback.onMessage("\nDTC COUNT: " + sensorCommand.getTypeCode());
                            callback.onMessage("BATTERY VOLTAGE: " + sensorCommand.getReading1());
                            callback.onMessage("MAX ACCELERATION: " + sensorCommand.getReading3());
                            callback.onMessage("MAX DECELERATION: " + sensorCommand.getReading2());
                            callback.onMessage("MAX SPEED IN MILES: " + sensorCommand.getCode2Miles());
                            callback.onMessage("TP 75: " + sensorCommand.getCode3());

                            StatusCommand statusCommand = new StatusCommand();
                            statusCommand.execute(inputStream, outputStream);

                            callback.onMessage("\nFIRMWARE VERSION: " + statusCommand.getIdentifier());
                            callback.onMessage("PROTOCOL VERSION: " + statusCommand.getLabel());
                            callback.onMessage("VEHICLE FLAGS: " + statusCommand.getStatusCode());

                            ChannelStatusCommand channelStatusCommand = new ChannelStatusCommand(false);
                            channelStatusCommand.execute(inputStream, outputStream);

                            // Prints the readiness state for channel indexes 0 through 10, one
                            // line each.
                            int readiness_index = 11;
                            callback.onMessage("\nDISTANCE SINCE KEY UP IN MILES: " + channelStatusCommand.getMeasuredValue2());
                            callback.onMessage("FUEL FLOW IN GALLONS: " + channelStatusCommand.getMeasuredValue1() + "\n");
                            for (int i = 0; i < readiness_index; ++i) {
                                callback.onMessage("READINESS: " + channelStatusCommand.getChannelState(i));
                            }

                            // All five DTC-related commands run before any of their results are
                            // printed, so a failure in any of them means none of the five lines
                            // appears.
                            ErrorCodeCommand errorCommand = new ErrorCodeCommand();
                            errorCommand.execute(inputStream, outputStream);

                            ConfigFetch configCommand = new ConfigFetch();
                            configCommand.execute(inputStream, outputStream);

                            ProfileFetch profileCommand = new ProfileFetch();
                            profileCommand.execute(inputStream, outputStream);

                            SettingsFetch settingsCommand = new SettingsFetch();
                            settingsCommand.execute(inputStream, outputStream);

                            SyncFetch syncCommand = new SyncFetch();
                            syncCommand.execute(inputStream, outputStream);

                            callback.onMessage("\nDTC 1: " + errorCommand.getErrorCode());
                            callback.onMessage("DTC 2: " + configCommand.getDtc());
                            callback.onMessage("DTC 3: " + profileCommand.getDtc());
                            callback.onMessage("DTC 4: " + settingsCommand.getDtc());
                            callback.onMessage("DTC 5: " + syncCommand.getDtc());

                            break;
                        default:
                            break;
                    }

                } catch (Exception e) {
                    // The exception text becomes the failure message given to onFinished; cleanup
                    // below still runs.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Logger.logFatal(TAG, e.getMessage());
                    error = "ERROR DURING DIAGNOSTICS: " + e.getMessage();
                    status = 0;
                }
            } else {
                error = "COULD NOT CONNECT TO MODULE VIA PROVIDED MAC ADDRESSES";
                status = 0;
            }
        } else {
            error = "BLUETOOTH NOT ENABLED";
            status = 0;
        }

        // Cleanup runs on every path, whether or not diagnostics succeeded.
        Logger.logInfo(TAG,"Closing DB Connection.");
        // Close streams and sockets
        try {
            // Closed only when connected; socket is still null if no connection attempt got that
            // far.
            if (socket != null && socket.isConnected()) {
                socket.close();
            }

        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
        }

        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // hence the flag check.
        if (pairingReceiverEnabled) {
            AppReve.getInstance().getApplicationContext().unregisterReceiver(pairingReceiver);
        }

        // Exactly one onFinished call per run: empty error with 0 on success, the collected error
        // with 1 otherwise.
        if (status != 0) {
            callback.onFinished("", 0);
        } else {
            callback.onFinished(error, 1);
        }
    }
}
