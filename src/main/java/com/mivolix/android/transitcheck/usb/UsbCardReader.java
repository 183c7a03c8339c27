/*
 * Drives a USB smart-card reader through a chain of steps and acts on staff credentials read from
 * the card. Card insertion, seen by the slot listener, starts the chain: warm reset, then protocol
 * setup, then an initial read command, then a block read. Each background task reports back
 * through a callback that moves setState to the next step. The boolean flags record which steps
 * have succeeded and are reset after each command result. The card's JSON is checked against the
 * staff database and then either logs the staff member in or drives a vehicle lock controller,
 * whose state changes come back to onStateChanged.
 */
package com.mivolix.android.transitcheck.usb;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.activities.ActivityMain;
import com.mivolix.android.transitcheck.activities.ActivityStaffMenu;
import com.mivolix.android.transitcheck.inspection.StaffFlags;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.inspection.VehicleModule;
import com.mivolix.android.transitcheck.lock.LockController;
import com.mivolix.android.transitcheck.tasks.BlockReader;
import com.mivolix.android.transitcheck.ui_ux.ToastHelper;
import com.mivolix.android.transitcheck.hex.HexUtils;
import com.mivolix.android.transitcheck.reader.AtrTask;
import com.mivolix.android.transitcheck.reader.CloseReaderTask;
import com.mivolix.android.transitcheck.reader.OpenReaderTask;
import com.mivolix.android.transitcheck.reader.ProtocolTask;
import com.mivolix.android.transitcheck.reader.TransmitTask;
import com.mivolix.android.transitcheck.usb2.UsbReceiver;

import app.core.TransitCheckApplication;
import app.database.Staff;
import app.util.PrefsStore;
import app.util.XorCipher;
import com.acs.smartcard.Reader;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class UsbCardReader implements LockController.Listener, BlockReader.Callback {

    /**
     * Log tag; it is also passed as the source label when this class updates startupDetected
     * itself.
     */
    private static final String TAG              = "u";
    /**
     * Display names for the slot states reported by the reader, indexed by state value 0 to 6, so
     * index 2 is "Present".
     */
    private static final String[] STATUS_NAMES   = {
        "Unknown", "Absent", "Present", "Swallowed", "Powered", "Negotiable", "Specific"
    };

    /**
     * Single shared instance created lazily by getInstance.
     */
    private static UsbCardReader instance;

    private boolean warmResetDone                = false;
    private boolean protocolSet                  = false;
    /**
     * Starts true so that a card already in the slot when the listener first reports does not
     * start the read chain; only the first "Present" clears it.
     */
    private boolean startupDetected               = true;  // track card presence at init
    /**
     * Allows one cold reset after a failed warm reset or protocol step, so a failing card does not
     * retry forever; cleared when setState enters the warm reset or protocol step.
     */
    private boolean coldResetPending             = false;  // Track if we're already trying cold reset

    private Context context;

    private Reader reader;
    private UsbManager usbManager;
    private UsbDevice device;
    private Activity activity;
    private BroadcastReceiver permissionReceiver;

    private LockController lockController;

    public enum ReaderState {
        INIT,
        PERMISSION_REQUIRED,
        OPEN_READER,
        COLD_RESET_REQUIRED,
        WARM_RESET_REQUIRED,
        PROTOCOL_NEEDS_TO_BE_SET,
        TRANSMIT_INITIAL_COMMAND,
        TRANSMIT_GET_DATA_COMMAND
    }

    /**
     * Current step of the chain; setState assigns it and starts the matching task, and
     * onCommandResult also sets it directly after a successful initial read.
     */
    private ReaderState state;

    /**
     * Slot state listener used for startup detection.
     */
    private Reader.OnStateChangeListener startupListener = new Reader.OnStateChangeListener() {
        @Override
        public void onStateChange(int slot, int state, int newState) {
            // Sanitize state values
            if (state < 0 || state > 6) {
                // Values outside 0 to 6 are mapped to 0 so the STATUS_NAMES lookups below cannot
                // go out of bounds.
                state = 0;
            }
            if (newState < 0 || newState > 6) {
                newState = 0;
            }

            String message = "Slot " + slot + ": " + STATUS_NAMES[state] + " -> " + STATUS_NAMES[newState];

            // State 2 is "Present". With startupDetected true, for example a card inserted before
            // launch, the first report only clears the flag; any later "Present" starts the chain.
            if (newState == 2 && !startupDetected) {
                // Card inserted after startup - start the flow
                advanceState();
            } else if (newState == 2) {
                // Card detected immediately on startup - don't auto-flow, wait
                setStartupDetected(false, TAG);
            }
        }
    };

    /**
     * Private so that instances come only from getInstance; the reader gets the startup listener
     * at once, so slot changes are seen as soon as it is opened.
     */
    private UsbCardReader(final Context context) {
        this.context = context;
        state = ReaderState.INIT;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        reader = new Reader(usbManager);
        reader.setOnStateChangeListener(startupListener);
        permissionReceiver = new UsbReceiver(this);
    }

    /**
     * Advance to next state based on flags.
     * Ensures warm reset -> protocol set -> initial command.
     */
    private void advanceState() {
        // Picks the first step not yet done. For example, warmResetDone true and protocolSet false
        // gives PROTOCOL_NEEDS_TO_BE_SET, which skips the warm reset.
        ReaderState nextState;

        if (!warmResetDone) {
            nextState = ReaderState.WARM_RESET_REQUIRED;
        } else if (!protocolSet) {
            nextState = ReaderState.PROTOCOL_NEEDS_TO_BE_SET;
        } else {
            nextState = ReaderState.TRANSMIT_INITIAL_COMMAND;
        }

        setState(nextState, false);
    }

    private void requestUsbPermission(String extra, boolean createDevice) {

        // The argument is a device name. A null name, or a name matching no attached device,
        // returns without requesting anything.
        if (extra == null) return;

        UsbDevice device = null;
        Map<String,UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while(deviceIterator.hasNext()){
            UsbDevice candidate = deviceIterator.next();
            if (extra.equals(candidate.getDeviceName())) {
                device = candidate;
                break;
            }
        }

        if (device == null) return;

        // The answer to the permission request arrives as this broadcast and goes to
        // permissionReceiver; the extra tells the receiver the request came with createDevice set.
        Intent intentToSend = new Intent("com.android.example.USB_PERMISSION");
        if (createDevice) {
            intentToSend.putExtra("IS_NEW_DEVICE", true);
        }
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, intentToSend, 0);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.example.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The receiver is registered on the application context for the permission action and for
        // detach, and only then is permission requested, so the reply cannot arrive before the
        // receiver is listening.
        context.getApplicationContext().registerReceiver(permissionReceiver, filter);
        usbManager.requestPermission(device, permissionIntent);
    }

    private void handleCardJson(String json) {

        try {

            // Field names are passed through XorCipher before lookup, so the card's JSON must hold
            // the encoded key names; the PIN and password values are decoded with the old key
            // below.
            JSONObject jobj = new JSONObject(json);

            // A missing user field gives -1, which fails the userId > 0 check and shows the
            // invalid-user-id warning.
            Long userId = jobj.optLong(XorCipher.encryptWithDefaultKey("USER"), -1);
            jobj.optString(XorCipher.encryptWithDefaultKey("TAG"), "");
            String pin = jobj.optString(XorCipher.encryptWithDefaultKey("PIN"), "");
            String pass = jobj.optString(XorCipher.encryptWithDefaultKey("PASS"), "");

            pin = XorCipher.decryptWithOldKey(pin);
            pass = XorCipher.decryptWithOldKey(pass);

            // A card is accepted when either the decoded PIN or the decoded password matches the
            // stored staff row; a mismatch is reported as old card data.
            Staff staff = new Staff(AppReve.getInstance().getBackupDatabase());
            if (userId > 0) {
                if (staff.loadRowById(userId)) {
                    if (pin.equals(staff.getPin()) || pass.equals(staff.getPassword())) {
                        // On the main screen the raw JSON goes to the activity's card login and no
                        // vehicle handling takes place.
                        if (this.activity != null && this.activity instanceof ActivityMain) {
                            ((ActivityMain) this.activity).loginFromCard(json);
                            return;
                        }

                        int selectedVehicleId = PrefsStore
                                .getVehicleId();

                        PrefsStore
                                .getVehicleId();

                        PrefsStore
                                .getInt2("VEHICLE_ID", -2);

                        // A vehicle id of zero or less means none has been selected, so the lock
                        // is never touched.
                        if (selectedVehicleId <= 0) {
                            new Handler(Looper.getMainLooper()).post(() -> ToastHelper.showWarning("VEHICLE NEEDS TO BE SELECTED"));
                            return;
                        }

                        Vehicle vehicle = new Vehicle(TransitCheckApplication.getInstance().getBackupDatabase());
                        final boolean loadedVehicle = vehicle.loadById(selectedVehicleId);
                        if (loadedVehicle) {
                            // A set lock flag leads to a connection check on the vehicle's type-2
                            // module. A clear flag needs the staff member's TLOVERRIDE flag equal
                            // to 1 before a command is sent without a PIN. Any other status code
                            // does nothing.
                            if (vehicle.getTransitlockStatusCode().equals(Vehicle.FLAG_SET)) {
                                VehicleModule vehicleModule = VehicleModule.getByVehicleAndType(TransitCheckApplication.getInstance().getBackupDatabase(), selectedVehicleId, 2);
                                if (vehicleModule != null) {
                                    // Any earlier controller is released before being replaced, so
                                    // only one controller at a time reports to onStateChanged.
                                    if (lockController != null) lockController.release();
                                    lockController = new LockController(vehicleModule, this);
                                    lockController.verifyConnection();
                                } else {
                                    Log.i(TAG, "NO TRANSITLOCK ASSIGNED TO VEHICLE");
                                    new Handler(Looper.getMainLooper()).post(() -> ToastHelper.showWarning("NO TRANSITLOCK ASSIGNED TO VEHICLE"));
                                }

                            } else if (vehicle.getTransitlockStatusCode().equals(Vehicle.FLAG_CLEAR)) {
                                int tloverride = StaffFlags.getFlagValue(AppReve.getInstance().getBackupDatabase(), staff.getId().intValue(), "TLOVERRIDE");
                                if (tloverride == 1) {
                                    VehicleModule vehicleModule = VehicleModule.getByVehicleAndType(TransitCheckApplication.getInstance().getBackupDatabase(), selectedVehicleId, 2);
                                    if (vehicleModule != null) {
                                        if (lockController != null) lockController.release();
                                        lockController = new LockController(vehicleModule, this);
                                        lockController.sendCommandWithoutPin(false);
                                    } else {
                                        new Handler(Looper.getMainLooper()).post(() -> ToastHelper.showWarning("NO TRANSITLOCK ASSIGNED TO VEHICLE"));
                                    }
                                } else {
                                    new Handler(Looper.getMainLooper()).post(() -> ToastHelper.showWarning("VEHICLE IMMOBILIZED -- SEE MANAGEMENT"));
                                }
                            }
                        } else {
                            new Handler(Looper.getMainLooper()).post(() -> ToastHelper.showWarning("UNKNOWN VEHICLE -- SEE MANAGEMENT"));
                        }
                    } else {
                        new Handler(Looper.getMainLooper()).post(() -> ToastHelper.showWarning("CARD CONTAINS OLD DATA -- NEEDS TO BE UPDATED"));
                    }
                } else {
                    new Handler(Looper.getMainLooper()).post(() -> ToastHelper.showWarning("INVALID USER -- SEE MANAGEMENT"));
                }
            } else {
                new Handler(Looper.getMainLooper()).post(() -> ToastHelper.showWarning("INVALID USER ID ON THE CARD"));
            }
        } catch (final Exception e) {
            // Any failure here, such as unparsable JSON, is only logged and no toast is shown.
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Later calls ignore their context argument and return the instance built with the first one.
     */
    public static UsbCardReader getInstance(Context context) {
        if (instance == null) {
            instance = new UsbCardReader(context);
        }
        return instance;
    }

    /**
     * Callback from TransmitTask; a null result means the transmit failed.
     */
    public void onCommandResult(byte[] data, TransmitTask.TransmitRequest request) {

        if (data != null) {
            if (state == ReaderState.TRANSMIT_INITIAL_COMMAND) {
                int dataLen = 0;
                // During the initial command the first byte must be 3 and the second byte, read
                // unsigned, gives the payload length. For example, 0x20 gives 32 + 2 = 34 bytes
                // for BlockReader to collect.
                if (data[0] == 3) {
                    dataLen = (data[1] & 0xFF);
                    if (dataLen > 0) {
                        dataLen += 2;
                        (new BlockReader(this, dataLen, this)).run();
                        state = ReaderState.TRANSMIT_GET_DATA_COMMAND;
                    } else {
                        new Handler(Looper.getMainLooper()).post(() -> ToastHelper.showFailure("INVALID DATA ON THE CARD"));
                    }
                } else {
                    new Handler(Looper.getMainLooper()).post(() -> ToastHelper.showFailure("INVALID DATA TYPE ON THE CARD"));
                }
            }
        } else {
            // advanceState runs before the flags are cleared below, so with both steps done it
            // retries the initial command.
            Log.e(TAG, "UNABLE TO READ CARD -- TRY AGAIN");
            // Try again with next state based on flags
            advanceState();
        }

        // Reset flags after reading
        warmResetDone = false;
        // Clearing both flags after every result makes the next card insertion start again from
        // the warm reset.
        protocolSet = false;
    }

    /**
     * Listens for attach, connect and detach broadcasts; registration failures go to crash
     * reporting and do not stop the caller.
     */
    public void registerUsbReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
            filter.addAction("com.android.example.USB_DEVICE_CONNECT");
            filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
            context.getApplicationContext().registerReceiver(permissionReceiver, filter);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setDevice(UsbDevice device) {
        this.device = device;
    }

    /**
     * Callback from ProtocolTask. On success the initial read command follows; on a first failure
     * a cold reset is tried, and a repeat failure while that cold reset is pending ends the chain.
     */
    public void onProtocolSet(boolean didSetPrtocol) {
        this.protocolSet = didSetPrtocol;
        if (didSetPrtocol) {
            setState(ReaderState.TRANSMIT_INITIAL_COMMAND, false);
        } else {
            if (coldResetPending) {
                // Already trying cold reset, don't loop
                return;
            }
            coldResetPending = true;
            setState(ReaderState.COLD_RESET_REQUIRED, false);
        }
    }

    public void setStartupDetected(boolean startupDetected, String tag) {
        Log.i(TAG, "Updating start up detected: " + startupDetected + " from: " + tag);
        this.startupDetected = startupDetected;
    }

    /**
     * Callback after a reset attempt. Success moves on to protocol setup; a failure while a cold
     * reset is already pending stops the chain, otherwise one cold reset is started.
     */
    public void onWarmResetDone(boolean warmResetDone) {
        this.warmResetDone = warmResetDone;
        if (warmResetDone) {
            setState(ReaderState.PROTOCOL_NEEDS_TO_BE_SET, false);
        } else {
            if (coldResetPending) {
                // Already trying cold reset, don't loop
                return;
            }
            coldResetPending = true;
            setState(ReaderState.COLD_RESET_REQUIRED, false);
        }
    }

    /**
     * Unregistering a receiver that is not registered throws; that is caught and recorded instead
     * of crashing.
     */
    public void unregisterUsbReceiver() {
        try {
            context.getApplicationContext().unregisterReceiver(permissionReceiver);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Stores the step and starts its work. The tasks report back through the callbacks in this
     * class, which call setState again for the next step. INIT has no case and does nothing.
     */
    public void setState(ReaderState newState, boolean createDevice) {
        state = newState;
        switch (state) {
            case PERMISSION_REQUIRED:
                Log.i(TAG, "Permission required for USB device");
                // The device must have been supplied through setDevice before this step.
                requestUsbPermission(device.getDeviceName(), createDevice);
            break;
            case OPEN_READER:
                Log.i(TAG, "Attempting to open reader");
                new OpenReaderTask(reader, usbManager).execute(device);
            break;
            case WARM_RESET_REQUIRED:
                Log.i(TAG, "Attempting warm reset");
                // Starting a fresh warm reset clears the cold reset guard, so a later failure may
                // again try one cold reset.
                coldResetPending = false;
                AtrTask.AtrRequest atrRequest = new AtrTask.AtrRequest();
                atrRequest.slot = 0;
                // Mode 2 is the warm reset here; the cold reset case below uses mode 1 on the same
                // slot.
                atrRequest.mode = 2;
                (new AtrTask(this)).execute(atrRequest);
            break;
            case COLD_RESET_REQUIRED:
                Log.i(TAG, "Attempting cold reset");
                AtrTask.AtrRequest coldAtrRequest = new AtrTask.AtrRequest();
                coldAtrRequest.slot = 0;
                coldAtrRequest.mode = 1;
                (new AtrTask(this)).execute(coldAtrRequest);
                break;
            case PROTOCOL_NEEDS_TO_BE_SET:
                Log.i(TAG, "Attempting to update protocol");
                coldResetPending = false;
                ProtocolTask.ProtocolRequest protocolRequest = new ProtocolTask.ProtocolRequest();
                protocolRequest.slot = 0;
                protocolRequest.mode = 3;
                (new ProtocolTask(this)).execute(protocolRequest);
            break;
            case TRANSMIT_INITIAL_COMMAND:
                SparseArray<byte[]> dataArray = new SparseArray<>();
                Log.i(TAG, "Attempting to transmit initial read card data command");
                TransmitTask.TransmitRequest request = new TransmitTask.TransmitRequest();
                request.slot = 0;
                request.channel = -1;
                // The initial command's reply is checked in onCommandResult for the type byte and
                // length byte.
                request.hexData = "FFB0000410";
                (new TransmitTask(this)).execute(request);
            break;
            case TRANSMIT_GET_DATA_COMMAND:
                Log.i(TAG, "Attempting to transmit read card data command");
                TransmitTask.TransmitRequest dataRequest = new TransmitTask.TransmitRequest();
                dataRequest.slot = 0;
                dataRequest.channel = -1;
                dataRequest.hexData = "FFB0000810";
                (new TransmitTask(this)).execute(dataRequest);
            break;
        }
    }

    @Override
    public void onError() {
        new Handler(Looper.getMainLooper()).post(() -> ToastHelper.showFailure("UNABLE TO RETRIEVE DATA"));
    }

    @Override
    public void onComplete(SparseArray<byte[]> dataArray) {

        boolean needTransitCheckInfo = true;

        ReaderManager readerManager = new ReaderManager(dataArray);
        if (readerManager.isValidFrame()) {
            for (PacketParser packet : readerManager.parsePackets()) {
                if (packet.getHeader().getTypeLength() == 2) {
                    needTransitCheckInfo = false;
                    String temp2 = HexUtils.charsToString(packet.getPayloadChars());
                    handleCardJson(temp2);
                } else {
                    packet.getHeader().getTypeLength();
                }
            }
        } else {
            // After an invalid frame the flag below is still true, so the missing-info failure is
            // shown as well.
            new Handler(Looper.getMainLooper()).post(() -> ToastHelper.showFailure("INVALID DATA FORMAT"));
        }

        if (needTransitCheckInfo == true) {
            new Handler(Looper.getMainLooper()).post(() -> ToastHelper.showFailure("MISSING REQUIRED TRANSITCHECK INFO"));
        }

    }

    /**
     * Only runs a close task on the reader; the read steps themselves are driven by slot changes
     * and the task callbacks.
     */
    public void startReading() {
        (new CloseReaderTask(reader)).execute();
    }

    public Reader getReader() {
        return reader;
    }

    public UsbManager getUsbManager() {
        return usbManager;
    }

    @Override
    public void onStateChanged(int newState) {
        // State 2 makes the controller send its command without a PIN, and state 6 schedules the
        // automatic relock; these run before the screen is updated.
        if (newState == 2) {
            lockController.sendCommandWithoutPin(false);
        } else if (newState == 6) {
            lockController.scheduleAutoLock();
        }
        // The staff menu screen gets every state itself; elsewhere only states 3, 4, 6 and 7 show
        // a toast and others are silent.
        if (this.activity != null && this.activity instanceof ActivityStaffMenu) {
            ((ActivityStaffMenu)this.activity).onStateChanged(newState);
        } else {
            switch (newState) {
                case 3:
                    new Handler(Looper.getMainLooper()).post(() -> ToastHelper.showFailure("UNABLE TO COMMUNICATE WITH TRANSITLOCK"));
                break;
                case 4:
                    new Handler(Looper.getMainLooper()).post(() -> ToastHelper.showProgress("PROCESSING REQUEST"));
                break;
                case 6:
                    new Handler(Looper.getMainLooper()).post(() -> ToastHelper.showSuccess("VEHICLE UNLOCKED"));
                break;
                case 7:
                    new Handler(Looper.getMainLooper()).post(() -> ToastHelper.showFailure("UNABLE TO UNLOCK VEHICLE"));
                break;
            }
        }
    }

    @Override
    public void onTimeout() {
        // No retry or prompt follows the timeout; it is only logged.
        Log.e(TAG, "TransitLock Pin Required");
    }
}
