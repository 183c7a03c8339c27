/*
 * Walks the user through three Bluetooth scans to single out one module and relate it to a
 * vehicle. Each confirmed prompt sets the shared DiscoveryPhase and starts a scan.
 * discoveryReceiver files matching devices into a per-phase list and, when a scan finishes, opens
 * the next prompt or, after the third, calls resolveDevices. A lone device seen only in the
 * vehicle-on scan becomes selectedDevice. After the user reconnects it, ConnectThread verifies the
 * link and starts a relate task, and every step is appended to the shared log string that
 * refreshLog shows.
 */
package com.mivolix.android.transitcheck.activities;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.inspection.VehicleModule;
import com.mivolix.android.transitcheck.lock.LockController;
import com.mivolix.android.transitcheck.services.TaskFactory;
import com.mivolix.android.transitcheck.tasks.BluetoothModuleRelateTask;
import com.mivolix.android.transitcheck.utils.VehicleLabelUtils;
import com.mivolix.core.ui.e.OptionDialog;

import app.database.Staff;
import app.util.Logger;
import app.util.PrefsStore;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTransitLockRelate extends BaseTestActivity implements OptionDialog.OptionListener {

    private final static String TAG = ActivityTransitLockRelate.class.getSimpleName();
    /**
     * Address prefixes compared against the first five characters of a found device's address in
     * TransitLock mode; e.g. an address starting "43:C3" matches the first entry.
     */
    private final static ArrayList<String> KNOWN_MAC_PREFIXES = new ArrayList<String>() {{
        add("43:C3");
        add("93:39");
        add("84:48");
    }};

    /**
     * Shared step counter: 0, 1 and 2 are the three scans, and 3 is set once the scans are
     * resolved. At 3, recordDevice and both phase switches in the receiver ignore further events.
     */
    static class DiscoveryPhase {
        private int phase = 0;

        int getPhase() {
            return phase;
        }

        void setPhase(int phase) {
            this.phase = phase;
        }
    }

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice selectedDevice;
    /**
     * Whole on-screen transcript, appended to by several callbacks; refreshLog copies it into
     * messageView.
     */
    private String log = "";
    private TextView messageView;
    private ScrollView resultScroll;
    /**
     * Devices matched in scan 0, with the vehicle off.
     */
    private ArrayList<BluetoothDevice> firstDiscoveryDevices;
    /**
     * Devices matched in scan 1, kept free of repeats; resolveDevices strips the other two lists
     * from it, and what remains is read out.
     */
    private ArrayList<BluetoothDevice> candidateDevices;
    /**
     * Devices matched in scan 2, with the vehicle off again.
     */
    private ArrayList<BluetoothDevice> secondDiscoveryDevices;
    private DiscoveryPhase phase;
    private String moduleName = "";
    private boolean isTransitLock;
    private Vehicle vehicle;

    /**
     * Registered in onCreate for found, discovery started and finished, pairing-request and
     * bond-state actions. Only the first three are handled; the others return without refreshing
     * the log.
     */
    @SuppressLint("MissingPermission")
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }

            String action = intent.getAction();

            if (action == null) {
                return;
            }

            // Read for every action but used only for ACTION_FOUND.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            switch (action) {

                case BluetoothDevice.ACTION_FOUND:

                    if (device != null) {

                        // In TransitLock mode a device qualifies by address prefix or by one of
                        // two exact names; otherwise its name must contain "PTM". A null address
                        // or name fails that test. E.g. an address "93:39:..." gives substring(0,
                        // 5) = "93:39", which is in the list.
                        boolean isProspectivePTM = isTransitLock ? ((device.getAddress() != null ? KNOWN_MAC_PREFIXES.contains(device.getAddress().substring(0, 5)) : false) || (device.getName() != null ? device.getName().equals("BT04-A") || device.getName().equals("ReveTL") : false)) : device.getName() != null && device.getName().contains("PTM");

                        if (isProspectivePTM) {

                            recordDevice(device);
                        }

                        // Every found device is logged, whether it matched or not.
                        log += "Device Found: " + device.getName() + " (" + device.getAddress() + ")\n";
                    } else {
                        // A missing device skips refreshLog.
                        return;
                    }

                    break;


                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:

                    // Only logs; the scan itself was started by startDiscovery for the phase set
                    // in onConfirmed.
                    switch (phase.getPhase()) {

                        case 0:
                            log += "First Discovery With Vehicle OFF Started\n";
                            break;

                        case 1:
                            log += "Second Discovery With Vehicle ON Started\n";
                            break;

                        case 2:
                            log += "Third Discovery With Vehicle Off Started\n";
                            break;
                    }

                    break;


                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:

                    switch (phase.getPhase()) {

                        case 0:
                            // Discovery with vehicle shut off finished. Show vehicle power on prompt.

                            log += "First Discovery With Vehicle OFF Finished\n\n";
                            // The prompt's id of 1 is the phase that the next confirmation
                            // switches to.
                            showPrompt("Ensure bus is turned ON", 1);

                            break;


                        case 1:
                            // Discovery with vehicle powered on finished. Show vehicle shut off prompt.

                            log += "Second Discovery With Vehicle ON Finished\n\n";
                            showPrompt("Ensure bus is turned OFF", 2);

                            break;


                        case 2:
                            // Discovery with vehicle shut off finished. Resolve devices.

                            log += "Third Discovery With Vehicle OFF Finished\n\n";
                            // Moved past 2 before resolving, so any later events for this scan
                            // leave the lists alone.
                            phase.setPhase(3);
                            resolveDevices();

                            break;
                    }

                    break;

                // Pairing and bond-state broadcasts land here and change nothing.
                default:
                    return;
            }

            refreshLog();
        }
    };

    /**
     * Files a matched device by the current phase. Only the phase-1 list guards against repeats,
     * because it is the one read out. Repeats in the other two lists only remove the same entry
     * again, which ArrayList.remove ignores once the entry is gone.
     */
    private void recordDevice(BluetoothDevice device) {

        switch (phase.getPhase()) {

            case 0:
                firstDiscoveryDevices.add(device);
                break;

            case 1:
                if (!candidateDevices.contains(device)) {
                    candidateDevices.add(device);
                }
                break;

            case 2:
                secondDiscoveryDevices.add(device);
                break;
        }
    }

    /**
     * Candidates are scan 1 minus anything seen in scan 0 or scan 2, matched by BluetoothDevice
     * equality. Example: scan 0 sees A, scan 1 sees A and B, and scan 2 sees A, which leaves B as
     * the one device to relate. If scan 2 also saw B, the set is empty and the flow stops.
     */
    private void resolveDevices() {

        // Keep only the devices that were seen while the vehicle was on.
        for (BluetoothDevice device : firstDiscoveryDevices) {
            candidateDevices.remove(device);
        }

        for (BluetoothDevice device : secondDiscoveryDevices) {
            candidateDevices.remove(device);
        }

        // Zero or several candidates end the flow here with a message only.
        if (candidateDevices.size() != 1) {

            if (candidateDevices.size() == 0) {

                log += "DID NOT FIND A " + moduleName + " DEVICE -- UNABLE TO PROCEED FURTHER";

            } else {

                log += "FOUND MULTIPLE DISCONNECTED " + moduleName + "  DEVICES -- UNABLE TO PROCEED FURTHER";
            }

            refreshLog();

        } else {

            selectedDevice = candidateDevices.get(0);


            String deviceLabel = selectedDevice.getName() + " (" + selectedDevice.getAddress() + ")";
            log += "Identified " + moduleName + " " + deviceLabel;

            refreshLog();

            // Buttonless dialog; the connection attempt starts only when it is confirmed, and
            // cancelling it does nothing.
            final OptionDialog optionDialog = new OptionDialog(
                new OptionDialog.OptionListener() {

                    @Override
                    public void onConfirmed(Integer optionId) {

                        log += "\n\nAttempting to connect to " + moduleName;
                        refreshLog();

                        // Waits one second on the current thread's looper, then starts
                        // ConnectThread off that thread.
                        new Handler().postDelayed(this::startConnectThread, 1000);
                    }

                    @Override
                    public void onCancelled(Integer optionId) {

                    }

                    private void startConnectThread() {
                        new ConnectThread().start();
                    }
                },
                ActivityTransitLockRelate.this,
                "RECONNECT DEVICE",
                "Reconnect " + moduleName + " device before proceeding to the next step",
                -1,
                moduleName + " IS CONNECTED",
                ""
            );
            optionDialog.setHasButtons(Boolean.FALSE);
            optionDialog.show();
        }
    }

    /**
     * Runs the connection check off the UI thread. Both the module record and the later JSON use
     * isTransitLock to pick type code 2, or 1 otherwise.
     */
    private class ConnectThread extends Thread {

        @Override
        public void run() {

            try {

                VehicleModule vehicleModule = new VehicleModule(
                    AppReve.getInstance2().getDatabase(),
                    vehicle.getVehicleId(),
                    -1,
                    selectedDevice.getAddress(),
                    "2.0",
                    isTransitLock ? 2 : 1
                );

                new LockController(
                    vehicleModule,
                    new LockController.Listener() {

                        @Override
                        public void onStateChanged(int state) {

                            // State 2 is treated as connected and state 3 as a failed connection;
                            // any other state only refreshes the log.
                            if (state == 2) {

                                log += "\n\nConnected to " + moduleName + "  \n\nAttempting to relate " + moduleName + " and vehicle with the portal";

                                try {

                                    JSONObject json = new JSONObject();
                                    // Falls back to -1 when no last user id is stored.
                                    json.put("STAFF_ID", PrefsStore.getInt2("LAST_USER_ID", -1));
                                    json.put("VIN", vehicle.getVin());
                                    json.put("MODULE_MAC_ADDRESS", selectedDevice.getAddress());
                                    // Reports 1.0 only for TransitLock modules whose address lacks
                                    // "84:48". E.g. "43:C3:..." gives 1.0, "84:48:..." gives 2.0,
                                    // and every PTM gives 2.0.
                                    json.put("MODULE_FIRMWARE_VERSION", isTransitLock && !selectedDevice.getAddress().contains("84:48") ? "1.0" : "2.0");
                                    json.put("MODULE_TYPE_CODE", isTransitLock ? 2 : 1);

                                    Bundle data = new Bundle();
                                    data.putString("JSON", json.toString());

                                    // Task 2 receives the JSON under the "JSON" key and runs on
                                    // its own thread.
                                    Thread thread = new Thread(TaskFactory.createTask(2, data));
                                    thread.start();

                                } catch (JSONException e) {

                                    FirebaseCrashlytics.getInstance().recordException(e);

                                    Logger.logFatal(TAG, e.getMessage());
                                }

                            } else if (state == 3) {

                                log += "\n\nFAILED TO CONNECT TO " + moduleName + " -- UNABLE TO PROCEED FURTHER.";
                            }

                            // The listener may be called off the UI thread, so the view update is
                            // posted to it.
                            runOnUiThread(() -> refreshLog());
                        }

                        @Override
                        public void onTimeout() {


                        }
                    }
                ).verifyConnection();

            } catch (Exception e) {

                // Any failure while building the module or controller is appended to the log; it
                // appears on screen at the next refreshLog.
                log += "EXCEPTION DURING CONNECTION -- UNABLE TO PROCEED FURTHER ";

                Logger.logDebug(TAG, e.getMessage());
            }
        }
    }

    /**
     * Sleeps 100 ms on a worker thread, then posts fullScroll to a Handler bound to the calling
     * thread's looper. refreshLog must therefore run on a looper thread such as the UI thread.
     */
    private void scrollToBottom(final ScrollView scrollView) {
        final Handler handler = new Handler();
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Logger.logWarning(TAG, e.getMessage());
            }

            handler.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));

        }).start();
    }

    /**
     * The phase number doubles as the dialog's option id, and this activity is the listener, so
     * confirming reaches onConfirmed with that number.
     */
    private void showPrompt(String message, int phase) {

        final OptionDialog optionDialog = new OptionDialog(
            this,
            this,
            "RELATE " + moduleName,
            message,
            phase,
            "PROCEED",
            ""
        );
        optionDialog.setHasButtons(Boolean.FALSE);
        optionDialog.show();
    }

    /**
     * Needs an enabled adapter; otherwise the warning replaces the log rather than being appended.
     * The header line is written only at phase 0. If a scan is already running, it is cancelled
     * and the method calls itself to start a fresh one.
     */
    private void startDiscovery() {

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            log = "BLUETOOTH NOT ENABLED ON THE TABLET. PLEASE ENABLE BLUETOOTH AND TRY AGAIN.";
            refreshLog();
            return;
        }

        if (!bluetoothAdapter.isDiscovering()) {

            if (phase.getPhase() == 0) {

                log += "STARTING " + moduleName + " PAIRING PROCESS FOR " + VehicleLabelUtils.buildYmmLabel(vehicle) + "\n\n";
                refreshLog();
            }

            bluetoothAdapter.startDiscovery();

        } else {

            bluetoothAdapter.cancelDiscovery();
            startDiscovery();
        }
    }

    private void refreshLog() {

        messageView.setText(log);
        scrollToBottom(resultScroll);
    }


    /**
     * Maps prompt ids 0–2 onto the phase and starts a scan; any other id returns without scanning.
     */
    @Override
    public void onConfirmed(Integer optionId) {

        switch (optionId) {

            case 0:
                phase.setPhase(0);
                break;

            case 1:
                phase.setPhase(1);
                break;

            case 2:
                phase.setPhase(2);
                break;

            default:
                return;
        }

        startDiscovery();
    }

    @Override
    public void onCancelled(Integer optionId) {

    }


    /**
     * Requires a MODULE_TYPE extra: "TRANSITLOCK" selects the address-or-name filter, and any
     * other value selects the PTM name filter. The lists and the phase are created before the
     * first prompt opens, since the receiver and onConfirmed use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.ll_bt_relate);
        configureToolbar(false, false);

        final Intent intent = getIntent();

        final int vehicleId = intent.getIntExtra("VEHICLE_ID", -1);

        String moduleType = intent.getStringExtra("MODULE_TYPE");
        isTransitLock = moduleType.equals("TRANSITLOCK");

        moduleName = isTransitLock ? "TransitLock" : "Intermotive PTM";

        vehicle = new Vehicle(AppReve.getInstance2().getDatabase());
        vehicle.loadById(vehicleId);

        messageView = (TextView) findViewById(R.id.tvMsg);
        resultScroll = (ScrollView) findViewById(R.id.sv_debug_results);
        firstDiscoveryDevices = new ArrayList<>();
        candidateDevices = new ArrayList<>();
        secondDiscoveryDevices = new ArrayList<>();

        final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(discoveryReceiver, filter);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        phase = new DiscoveryPhase();

        showPrompt("Ensure bus is turned off", 0);
    }

    /**
     * Delivered on the main thread; an unknown event type still refreshes the log.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onRelateEvent(BluetoothModuleRelateTask.RelateEvent event) {

        switch (event.getType()) {

            case "_PROGRESS":

                log += "\n\nRelate task progress: " + event.getMessage();

                break;

            case "_COMPLETE":

                log += "\n\n" + moduleName + "  set up complete and ready for use";

                break;

            case "_FAILED":

                log += "\n\nUnable to relate " + moduleName + "  due to: " + event.getMessage();

                break;
        }

        runOnUiThread(() -> refreshLog());
    }

    @Override
    protected void onResume() {
        super.onResume();


        // The title shows the last user only when a stored id above -1 exists.
        Integer lastStaffId = PrefsStore.getInt2("LAST_USER_ID", -1);
        if (lastStaffId > -1) {
            Staff staff = new Staff(AppReve.getInstance2().getDatabase());
            staff.loadRowById(lastStaffId.longValue());

            updateTitle(null, staff, vehicle);
        }
    }

}
