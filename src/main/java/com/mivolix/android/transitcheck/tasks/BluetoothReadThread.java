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

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.Inspection;
import com.mivolix.android.transitcheck.inspection.StaffMetrics;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.inspection.VehicleModule;

import app.database.ObdRecord;
import app.fetch.AckCommand;
import app.fetch.ChannelStatusCommand;
import app.fetch.ConfigFetch;
import app.fetch.DistanceCommand;
import app.fetch.ErrorCodeCommand;
import app.fetch.ModeCommand;
import app.fetch.ProfileFetch;
import app.fetch.ResetCommand;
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

/**
 * A thread class for managing reading data from a Bluetooth device.
 */
public class BluetoothReadThread extends Thread {

    /**
     * Logging tag.
     */
    private static final String TAG = BluetoothReadThread.class.getSimpleName();

    /**
     * Universally Unique Identifier for the Serial Port Profile (SPP).
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Holds the Bluetooth Adapter.
     */
    private BluetoothAdapter bluetoothAdapter = null;

    /**
     * Holds the Bluetooth Device.
     */
    private BluetoothDevice device = null;

    /**
     * Holds the Bluetooth Socket.
     */
    private BluetoothSocket socket = null;

    /**
     * Holds the Bluetooth Input Stream.
     */
    private InputStream inputStream = null;

    /**
     * Holds the Bluetooth Output Stream.
     */
    private OutputStream outputStream = null;

    /**
     * Holds the array of MAC addresses for the communication device.
     */
    private String[] macAddresses = null;

    /**
     * Determines if a Bluetooth receiver will be registered. (It will be registered to handle pairing
     * requests when a vehicle that is being inspected has never been paired with the Tablet before)
     */
    private Boolean receiverEnabled = false;

    /**
     * Sets up the intent filter for handling notifications when a pairing request is received on the Tablet.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private IntentFilter pairingFilter = null;

    /**
     * Defines a behavior for the Bluetooth receiver. (Pairing requests will be handled if the app
     * is running)
     */
    private final BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
        // Called by the system when a pairing request broadcast arrives, not on this thread. It
        // does nothing until connectToDevice has looked up a remote device and stored it in the
        // device field.
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {

            /**
             * If we have a valid Bluetooth device object.
             */
            if (device  != null) {

                // Any failure while answering the request is caught here, so onReceive never
                // throws. The connect attempt in connectToDevice goes ahead either way.
                try {

                    /**
                     * Encodes the default PIN as a byte array.
                     */
                    byte[] pin = "1234".getBytes(StandardCharsets.UTF_8);

                    /**
                     * All pairing requests will use the default PIN, so we can automate the pairing process.
                     */
                    device.setPin(pin);

                    /**
                     * If we can successfully acknowledge the request.
                     */
                    if (device.setPairingConfirmation(true)) {

                        /**
                         * Wait for 2 seconds.
                         */
                        SystemClock.sleep(2000);

                        /**
                         * Closes any system dialog windows that may be open.
                         */
                        AppReve.getInstance2().getApplicationContext().sendBroadcast(
                                new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
                        );

                    }

                } catch (Exception e) {

                    // A pairing failure goes to both Crashlytics and the log, and does not stop
                    // the connection attempt.
                    FirebaseCrashlytics.getInstance().recordException(e);

                    Logger.logFatal(TAG, e.getMessage());

                }

            }

        }
    };

    /**
     * Holds the id of the inspection that is related to this Bluetooth connection.
     */
    private final Long queueId;

    /**
     * Creates the Bluetooth read thread for the given inspection.
     */
    public BluetoothReadThread(Long queueId, boolean obdReading) {
        // queueId is the inspection row id that run() loads. No Bluetooth or database work happens
        // until the thread is started.
        this.queueId = queueId;
    }

    /**
     * Connects to the first reachable communication device among the known MAC addresses.
     *
     * @return Returns true if the connection to the device was successful; false if the connection
     *         was unsuccessful.
     */
    private boolean connectToDevice() {

        /**
         * Holds the return value.
         */
        boolean result = false;

        /**
         * If we have an array of MAC addresses to use.
         */
        if (macAddresses != null && macAddresses.length >= 1) {

            /**
             * For each MAC address provided.
             */
            for (String address : macAddresses) {

                /**
                 * If the MAC address is a valid one.
                 */
                if (BluetoothAdapter.checkBluetoothAddress(address)) {

                    /**
                     * If the device hasn't been paired with already.
                     */
                    if (!isPaired(address) && !receiverEnabled) {

                        /**
                         * Registers a receiver to handle the pairing request events.
                         */
                        AppReve.getInstance2().getApplicationContext().registerReceiver(
                                pairingReceiver, pairingFilter
                        );

                        receiverEnabled = true;

                    }

                    /**
                     * Holds any exception messages that are thrown in the following code.
                     */
                    String errMsg;

                    // A failure on one address is logged at debug level and the loop tries the
                    // next one. The streams are only assigned after connect() returns, so result
                    // is true only when both streams are set. device and socket keep the values
                    // from the last attempt, and run() checks that socket before closing.
                    try {

                        /**
                         * Gets a reference to the remote device.
                         */
                        device = bluetoothAdapter.getRemoteDevice(address);

                        /**
                         * Cancels the discovery process on the adapter to free up resources required
                         * for setting up and maintaining a connection with the remote device.
                         */
                        bluetoothAdapter.cancelDiscovery();

                        /**
                         * Obtains a BluetoothSocket to be used for connecting with the remote device.
                         */
                        socket = device.createInsecureRfcommSocketToServiceRecord(
                                SPP_UUID
                        );

                        /**
                         * If the socket is disconnected.
                         */
                        if (!socket.isConnected()) {

                            /**
                             * Connects to the device through the socket.
                             */
                            socket.connect();

                            /**
                             * Obtains an input stream from the socket.
                             */
                            inputStream = socket.getInputStream();

                            /**
                             * Obtains an output stream from the socket.
                             */
                            outputStream = socket.getOutputStream();

                            /**
                             * Indicate that our connection was successful.
                             */
                            result = true;

                            /**
                             * Break out of the loop since connection was successful.
                             */
                            break;

                        }

                    } catch (Exception e) {

                        // The message can be null for exceptions that carry none.
                        errMsg = e.getMessage();

                        /**
                         * Record the exception in the log.
                         */
                        Logger.logDebug(TAG, errMsg);

                    }

                } else {

                    /**
                     * Generates a log message to document the invalid MAC address.
                     */
                    Logger.logWarning(TAG + "ThreadReadBluetooth", "Invalid mac address provided: " + address);
                }

            }

        }

        // False when the address array is null or empty, when every address fails
        // checkBluetoothAddress, or when every connect attempt throws.
        return result;

    }

    /**
     * Determines if a Bluetooth device is paired
     *
     * @param vehicleMac The MAC address to use for checking the pair status.
     *
     * @return Return true if the device is paired; false if the device is not paired.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private Boolean isPaired(String vehicleMac) {

        /**
         * Cancels discovery to stop resource consumption.
         */
        bluetoothAdapter.cancelDiscovery();

        /**
         * Holds the return value.
         */
        boolean result = false;

        /**
         * The set of paired Bluetooth devices.
         */
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        /**
         * For each Bluetooth object.
         */
        for (BluetoothDevice device : pairedDevices) {

            /**
             * If the Bluetooth object has the designated MAC address.
             */
            if (device.getAddress().matches(vehicleMac)) {

                /**
                 * Then it is paired.
                 */
                result = true;

                /**
                 * Break out of the loop.
                 */
                break;

            }

        }

        /**
         * Return the result.
         */
        return result;

    }

    /**
     * Runs the Bluetooth read thread.
     */
    @Override
    public void run() {

        /**
         * Setup the intent filter to monitor pairing events.
         */
        pairingFilter = new IntentFilter("android.bluetooth.device.action.PAIRING_REQUEST");

        /**
         * Get a reference to the database
         */
        SQLiteDatabase db = AppReve.getInstance2().getDatabase();

        /**
         * Create an instance of Inspection.
         */
        Inspection insp = new Inspection(db);

        /**
         * Loads the inspection by rowid.
         */
        insp.loadInsp(queueId);

        /**
         * Create an instance of Vehicle
         */
        Vehicle vehicle = new Vehicle(db);

        /**
         * Load the Vehicle by rowid.
         */
        vehicle.loadById(insp.getVehicleId());

        /**
         * Obtain the device MAC address from the database.
         */
        macAddresses = VehicleModule.getMacAddresses(
                db,
                vehicle.getVehicleId(),
                1
        );

        /**
         * Create an instance of ObdRecord.
         */
        ObdRecord obdRecord = new ObdRecord(db, queueId);

        /**
         * Obtain the default Bluetooth adapter.
         */
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        /**
         * If we have a valid Bluetooth adapter, and starting a connection to the device is successful.
         */
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && connectToDevice()) {

            // Any exception from a command ends the rest of the sequence, and the catch below
            // still saves what obdRecord holds so far. StatusCommand must run before
            // DistanceCommand and ChannelStatusCommand, because both are built with its enhanced
            // flag.
            try {

                /**
                 * An instance of AckCommand.
                 */
                AckCommand recordTypeA = new AckCommand();

                /**
                 * Sends the command
                 */
                recordTypeA.execute(this.inputStream, this.outputStream);

                /**
                 * An instance of StatusCommand
                 */
                StatusCommand statusCommand = new StatusCommand();

                /**
                 * Sends the command
                 */
                statusCommand.execute(this.inputStream, this.outputStream);

                /**
                 * Obtains the status code for the response.
                 */
                int statusCode = statusCommand.getStatusCode();

                /**
                 * Obtains a boolean to determine if this is a status packet or an enhanced status packet.
                 */
                boolean enhancedStatus = statusCommand.isEnabled();

                /**
                 * Stores the identifier or firmware version for the OBD adapter.
                 */
                obdRecord.setFirmware(statusCommand.getIdentifier());

                /**
                 * Sets the vehicle communication protocol.
                 */
                obdRecord.setCommProtocol(statusCommand.getLabel());

                /**
                 * An instance of ModeCommand
                 */
                ModeCommand modeCommand = new ModeCommand();

                /**
                 * Sends the command.
                 */
                modeCommand.execute(this.inputStream, this.outputStream);

                /**
                 * An instance of DistanceCommand
                 */
                DistanceCommand recordTypeD = new DistanceCommand(enhancedStatus);

                /**
                 * Sends the command
                 */
                recordTypeD.execute(this.inputStream, this.outputStream);

                /**
                 * Obtains whether the Malfunction Indicator Lamp is on.
                 */
                boolean controlOn = recordTypeD.isModeOn();

                    // The fuel level comes from the distance response's status byte, so it is set
                    // on every run whatever the status code is.
                    obdRecord.setFuelLevel(recordTypeD.getStatusByte());
                    // The cast narrows the distance to an int. If the getter returns a fractional
                    // value, 12345.9 is stored as 12345.
                    obdRecord.setOdometerMiles((int)recordTypeD.getDistanceMiles());

                /**
                 * Ensures whether the mil on status is updated.
                 */
                obdRecord.setMilCommandedOn(controlOn);

                /**
                 * An instance of SensorReadingsCommand
                 */
                SensorReadingsCommand recordTypeN = new SensorReadingsCommand();

                /**
                 * Sends the command
                 */
                recordTypeN.execute(this.inputStream, this.outputStream);

                    /**
                     * Sets the PID count
                     */
                    obdRecord.setPidCount(recordTypeN.getCode4());

                    /**
                     * Sets the PCM id
                     */
                    obdRecord.setPcmId(recordTypeN.getCode5());

                    /**
                     * Sets the DTCs Stored Count number
                     */
                    obdRecord.setDtcsStoredCount(recordTypeN.getTypeCode());

                    /**
                     * Sets the battery voltage reading
                     */
                    obdRecord.setBatteryVoltage(recordTypeN.getReading1());

                /**
                 * An instance of ChannelStatusCommand
                 */
                ChannelStatusCommand recordTypeJ = new ChannelStatusCommand(enhancedStatus);

                /**
                 * Sends the command
                 */
                recordTypeJ.execute(this.inputStream, this.outputStream);

                /**
                 * An instance of SerialNumberCommand
                 */
                SerialNumberCommand recordTypeS = new SerialNumberCommand();

                /**
                 * Sends the command
                 */
                recordTypeS.execute(this.inputStream, this.outputStream);

                /**
                 * An instance of VersionCommand
                 */
                VersionCommand recordTypeV = new VersionCommand();

                /**
                 * Sends the command
                 */
                recordTypeV.execute(this.inputStream, this.outputStream);

                /**
                 * Sets the VIN; both parts (recordTypeS is the first part; recordTypeV is the second part)
                 */
                obdRecord.setVin(recordTypeS.getSerialNumber() + recordTypeV.getVersion());

                /**
                 * If the status code is not 255 and the status is not enhanced.
                 */
                if (statusCode != 255 && !enhancedStatus) {

                    /**
                     * For each element in the readiness status.
                     */
                    for (int x = 0; x < 11; x++) {

                        /**
                         * Sets the readiness status.
                         */
                        obdRecord.setReadinessOrd(x, recordTypeJ.getChannelState(x));

                    }

                    /**
                     * If the MIL is on.
                     */
                    if (controlOn) {

                        /**
                         * An instance of ErrorCodeCommand
                         */
                        ErrorCodeCommand recordTypeG = new ErrorCodeCommand();

                        /**
                         * Sends the command
                         */
                        recordTypeG.execute(this.inputStream, this.outputStream);

                        /**
                         * An instance of ConfigFetch
                         */
                        ConfigFetch recordTypeE = new ConfigFetch();

                        /**
                         * Sends the command
                         */
                        recordTypeE.execute(this.inputStream, this.outputStream);

                        /**
                         * An instance of ProfileFetch
                         */
                        ProfileFetch recordTypeF = new ProfileFetch();

                        /**
                         * Sends the command
                         */
                        recordTypeF.execute(this.inputStream, this.outputStream);

                        /**
                         * An instance of SettingsFetch
                         */
                        SettingsFetch RecordTypeX = new SettingsFetch();

                        /**
                         * Sends the command
                         */
                        RecordTypeX.execute(this.inputStream, this.outputStream);

                        /**
                         * An instance of SyncFetch
                         */
                        SyncFetch RecordTypeY = new SyncFetch();

                        /**
                         * Sends the command
                         */
                        RecordTypeY.execute(this.inputStream, this.outputStream);

                        /**
                         * Sets the diagnostic trouble codes
                         */
                        obdRecord.setDtc1(recordTypeG.getErrorCode());
                        // The five DTC slots come from five separate responses: ErrorCodeCommand,
                        // ConfigFetch, ProfileFetch, SettingsFetch and SyncFetch, in that order.
                        // All five are read only when the MIL is on and the status check above
                        // passes.
                        obdRecord.setDtc2(recordTypeE.getResponse());
                        obdRecord.setDtc3(recordTypeF.getResponse());
                        obdRecord.setDtc4(RecordTypeX.getResponse());
                        obdRecord.setDtc5(RecordTypeY.getResponse());
                    }

                }

                /**
                 * Stores any values that were read from the communication device.
                 */
                obdRecord.saveRow();

                /**
                 * Holds the staff metrics for this inspection.
                 */
                StaffMetrics staffMetrics = new StaffMetrics(
                        db,
                        insp.getUserId(),
                        insp.getVehicleId(),
                        insp.getRowId()
                );

                // These metrics reuse responses that were already read, after the record has been
                // saved. They are stored even when the readiness and DTC block was skipped.
                staffMetrics.setIdleTime(recordTypeD.getValueWord());
                staffMetrics.setMaxSpeedMph(recordTypeN.getCode2());
                staffMetrics.setMaxAccelerationRate(recordTypeN.getReading3());
                staffMetrics.setMaxDecelerationRate(recordTypeN.getReading2());
                staffMetrics.setPctTimeGt75Tps(recordTypeN.getCode3());
                staffMetrics.setTripFuel(recordTypeJ.getMeasuredValue1());
                staffMetrics.setTripDistance(recordTypeJ.getMeasuredValue2());

                // A failed store is only logged, and the reset command is still sent.
                if (!staffMetrics.store()) Logger.logWarning(TAG + " ThreadReadBluetooth", "Unable to store BT data");

                /**
                 * An instance of ResetCommand
                 */
                ResetCommand recordTypeR = new ResetCommand();

                /**
                 * Sends the command
                 */
                recordTypeR.execute(this.inputStream, this.outputStream);

            } catch (Exception e) {

                // The message may be null.
                Logger.logFatal(TAG, e.getMessage());

                // Keeps whatever fields were set before the failure. If the exception came after
                // the first saveRow, the row is saved a second time.
                obdRecord.saveRow();

            }

        }

        // Runs whether or not the connection or the reads succeeded. A null socket means no
        // address got as far as creating one.
        try {

            /**
             * If the socket is connected.
             */
            if (this.socket != null && this.socket.isConnected()) {

                /**
                 * The socket will be closed.
                 */
                this.socket.close();

            }

        } catch (IOException e) {

            // A close failure is only logged.
            Logger.logFatal(TAG, e.getMessage());

        }

        /**
         * If a receiver was registered to handle pairing requests.
         */
        if (receiverEnabled) {

            /**
             * Unregister it.
             */
            AppReve.getInstance2().getApplicationContext().unregisterReceiver(pairingReceiver);

        }

    }

}
