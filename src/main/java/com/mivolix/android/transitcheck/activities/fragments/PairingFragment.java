/*
 * Pairs a Bluetooth module with activity.vehicleSource through a chain of background tasks and
 * EventBus events. If Bluetooth is on and a network is available, onCreate starts a search task
 * with the vehicle's VIN. TokenTriple events log each found device, and on SEARCH_COMPLETE they
 * either open a confirm dialog (code 2) and store the module MAC, or mark the search failed.
 * Confirming sends a JSON relate request; a RelateEvent _COMPLETE then starts a further task with
 * the stored MAC, and VerifyEvent reports the data read back. Handlers run on the main thread and
 * only receive events while registered between onResume and onStop.
 */
package com.mivolix.android.transitcheck.activities.fragments;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.activities.ActivityPairing;
import com.mivolix.android.transitcheck.tokens.TokenTriple;
import com.mivolix.android.transitcheck.tasks.BluetoothModuleRelateTask;
import com.mivolix.android.transitcheck.tasks.BluetoothModuleVerifyTask;
import com.mivolix.android.transitcheck.services.TaskFactory;
import com.mivolix.android.transitcheck.ui_ux.ObdStatusView;
import com.mivolix.android.transitcheck.ui_ux.StatusMessages;
import com.mivolix.core.ui.e.OptionDialog;

import app.util.Logger;
import app.util.PrefsStore;
import app.util.DeviceInfo2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class PairingFragment extends Fragment implements OptionDialog.OptionListener {

    private static final String TAG = PairingFragment.class.getSimpleName();

    private LinearLayout layoutRoot = null;
    private ObdStatusView webServiceStatus;
    private ObdStatusView bluetoothStatus;
    private ActivityPairing activity = null;
    private TextView logView = null;
    /**
     * Null until a search completes; set from the event's third value and read by the JSON request
     * and sendModuleMacTask.
     */
    private String moduleMac = null;


    private final View.OnClickListener restartListener = view -> {
    };

    private final View.OnClickListener newVehicleListener = this::onNewVehicleClicked;

    /**
     * Checks to see if conditions are met for paring a vehicle
     */
    private boolean checkPrerequisites() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if(adapter != null && adapter.isEnabled()) { // Bluetooth is enabled for this device

            if(DeviceInfo2.getConnectionType().intValue() == 0) { // No network is available
                logView.setText(getString(R.string.no_network));
            } else {
                return true;
            }

        } else { // Bluetooth is not enabled for this device
            logView.setText(getString(R.string.bluetooth_not_enabled));
        }

        bluetoothStatus.setState(ObdStatusView.ConnectionState.ERROR);
        webServiceStatus.setState(ObdStatusView.ConnectionState.ERROR);

        return false;
    }

    private void onNewVehicleClicked(View v) {
        activity.replaceFragment(activity.secondaryFragment);
    }

    private void sendModuleMacTask() {
        // Passes the stored MAC under "MAC" to a background task on a new thread.
        Bundle bundle = new Bundle();
        bundle.putString("MAC", moduleMac);

        new Thread(TaskFactory.createTask(3, bundle)).start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TokenTriple e) {
        // Each found device adds one line shaped "FOUND: <third> (<second>)".
        if(e.getFirst().equals("SEARCH_FOUND")) {
            String output = "FOUND: " + e.getThird() + " (" + e.getSecond() + ")\n";

            logView.append(output);

        } else if (e.getFirst().equals("SEARCH_COMPLETE")) {
            // Incremented on every completed search, found or not.
            activity.vehicleId += 1;

            if(e.getSecond() != null) { // PTM device was found successfully
                bluetoothStatus.setState(ObdStatusView.ConnectionState.SUCCEEDED);

                String dialogMessage = "Do you wish to pair " + e.getSecond() + " with " + activity.vehicleSource.getVin() + "?";
                // Stored before the dialog opens so onConfirmed can put it in the request.
                moduleMac = e.getThird();

                // Code 2 is the value onConfirmed matches to send the relate request.
                OptionDialog dialog = new OptionDialog(this, activity,"SEARCH COMPLETE",
                        dialogMessage, 2);

                dialog.setHasButtons(true);
                dialog.show();

            } else { // PTM Device could not be found or an error occurred trying to get PTM data
                logView.append("\n\nSEARCH FOR PTM DEVICE FOR VEHICLE " + activity.vehicleSource.getVin() + " FAILED");
                bluetoothStatus.setState(ObdStatusView.ConnectionState.FAILED);
                // The web service is marked ERROR as well, since no module was found to relate.
                webServiceStatus.setState(ObdStatusView.ConnectionState.ERROR);
            }
        }
    }

    /**
     * Receiver that handles progress and result events of sending the module data to the web service
     * @param e RelateEvent instance containing data when web service request is complete
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRelateEvent(BluetoothModuleRelateTask.RelateEvent e) {
        // Only the exact strings "_PROGRESS", "_COMPLETE" and "_FAILED" are handled; other types
        // are ignored.
        switch(e.getType()) {
            case "_PROGRESS":
                logView.append(e.getMessage() + "\n");
                break;

            case "_COMPLETE":
                webServiceStatus.setState(ObdStatusView.ConnectionState.SUCCEEDED);

                logView.append("\nData successfully sent to portal for VIN: " + activity.vehicleSource.getVin());
                // After the relate step succeeds, the module MAC is sent on as the next step.
                sendModuleMacTask();
                break;

            case "_FAILED":
                webServiceStatus.setState(ObdStatusView.ConnectionState.FAILED);

                logView.append("\nData could not be sent to portal for VIN: " + activity.vehicleSource.getVin());
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVerifyEvent(BluetoothModuleVerifyTask.VerifyEvent e) {
        switch(e.getStatus()) {
            case "_COMPLETE":
                // The second value is shown as fuel level and the first as odometer.
                String output = "\n\nData from PTM module:\nVIN: " + e.getMessage() + "\nFuel Level: " + e.getSecondValue() + "\nOdometer: " + e.getFirstValue();

                logView.append(output);

                // Set to 4 only on a successful read; a failure leaves vehicleId unchanged.
                activity.vehicleId = 4;
                break;

            case "_FAILED":
                logView.append("\nUNABLE TO READ DATA FROM PTM MODULE");
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        activity = (ActivityPairing) getActivity();
        setupView();

        // The search only starts when prerequisites hold; the Bluetooth indicator is set to TRYING
        // before the thread starts.
        if (checkPrerequisites()) {
            Bundle b = new Bundle();
            b.putString("VIN", activity.vehicleSource.getVin());

            bluetoothStatus.setState(ObdStatusView.ConnectionState.TRYING);

            new Thread(TaskFactory.createTask(1, b)).start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Guarded because EventBus throws on a second register of the same subscriber.
        if(!EventBus.getDefault().isRegistered(this)) {
            registerBus();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (EventBus.getDefault().isRegistered(this)) {
            unregisterBus();
        }
    }

    private void setupView() {
        // Reuses the diagnostics layout with the results panel and restart button area hidden and
        // the debug log always shown.
        layoutRoot = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.ll_bt_diagnostics, null);

        logView = layoutRoot.findViewById(R.id.tvMsg);

        createStatusIndicators();


        LinearLayout resultsLayout = layoutRoot.findViewById(R.id.ll_diagnostics_results);
        resultsLayout.setVisibility(View.GONE);

        ScrollView debugResults = layoutRoot.findViewById(R.id.sv_debug_results);
        debugResults.setVisibility(View.VISIBLE);

        RelativeLayout restartButtonLayout = layoutRoot.findViewById(R.id.rl_diagnostics_restart_button);
        restartButtonLayout.setVisibility(View.GONE);

        Button restartButton = layoutRoot.findViewById(R.id.bRestart);
        Button newVehicleButton = layoutRoot.findViewById(R.id.bNewVehicle);

        restartButton.setOnClickListener(restartListener);
        newVehicleButton.setOnClickListener(newVehicleListener);


        activity.btMainLayout.removeAllViews();
        activity.btMainLayout.addView(layoutRoot);
    }

    /**
     * Creates the status indicators for each connection type.
     */
    private void createStatusIndicators() {
        LinearLayout statusIndicatorLayout = layoutRoot.findViewById(R.id.ll_visual_progress);

        bluetoothStatus = new ObdStatusView(activity, activity, StatusMessages.ConnectionType.BLUETOOTH,
                ObdStatusView.ConnectionState.INITIAL, statusIndicatorLayout);
        webServiceStatus = new ObdStatusView(activity, activity, StatusMessages.ConnectionType.WEB_SERVICE,
                ObdStatusView.ConnectionState.INITIAL, statusIndicatorLayout);
    }

    /**
     * Unguarded; onResume and onStop check registration before calling these.
     */
    private void registerBus() { EventBus.getDefault().register(this); }

    private void unregisterBus() {EventBus.getDefault().unregister(this); }

    @Override
    public void onConfirmed(Integer i) {
        // Only code 2 acts. The staff id falls back to -1 when "LAST_USER_ID" is missing, the
        // firmware version is sent empty and the module type code is 1. JSONObject.put can throw
        // the checked JSONException, which is recorded to Crashlytics, logged and added to the
        // log.
        switch (i) {
            case 2:
                try {
                    webServiceStatus.setState(ObdStatusView.ConnectionState.TRYING);

                    JSONObject json = new JSONObject();
                    json.put("STAFF_ID", PrefsStore.getInt2("LAST_USER_ID", -1));
                    json.put("VIN", activity.vehicleSource.getVin());
                    json.put("MODULE_MAC_ADDRESS", moduleMac);
                    json.put("MODULE_FIRMWARE_VERSION", "");
                    json.put("MODULE_TYPE_CODE", 1);

                    Bundle b = new Bundle();
                    b.putString("JSON", json.toString());
                    new Thread(TaskFactory.createTask(2, b)).start();

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Logger.logFatal(TAG, e.getMessage());
                    logView.append("MODULE UPDATE FAILED FOR " + activity.vehicleSource.getVin());
                }
                break;
        }
    }

    @Override
    public void onCancelled(Integer i) {

    }
}
