/*
 * Runs a two-stage check on the activity's selected vehicle and shows the results in the
 * activity's main layout. The first stage is a background refresh of the vehicle's local data from
 * the web service. The second stage is a Bluetooth diagnostics run. runDiagnostics starts the web
 * service stage when a network is available, and its result comes back over EventBus to
 * onVehicleMessage, which then moves on to the Bluetooth stage. With no network, it goes straight
 * to the Bluetooth check. BluetoothDiagnostics reports through onMessage, onKeyValue and
 * onFinished, and all output collects in logText, which is only shown once refreshLog copies it
 * into logView.
 */
package com.mivolix.android.transitcheck.activities.fragments;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.activities.ActivityDiagnostics;
import com.mivolix.android.transitcheck.inspection.VehicleModule;
import com.mivolix.android.transitcheck.tasks.BluetoothDiagnostics;
import com.mivolix.android.transitcheck.tasks.VehicleUpdateTask;
import com.mivolix.android.transitcheck.services.TaskFactory;
import com.mivolix.android.transitcheck.ui_ux.ObdStatusView;
import com.mivolix.android.transitcheck.ui_ux.StatusMessages;

import app.util.DeviceInfo2;

import java.util.HashMap;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Runs web service and Bluetooth diagnostics on the selected vehicle.
 * The log output depends on the type of diagnostics (REGULAR or ADMINISTRATOR).
 */
public class DiagnosticsFragment extends Fragment implements BluetoothDiagnostics.DiagnosticsListener {

    /**
     * Hosting activity, cast in onCreate; it supplies the vehicle, the diagnostics type and
     * btMainLayout, where this fragment puts its view.
     */
    private ActivityDiagnostics activity = null;

    private LinearLayout    layoutRoot          = null;
    private ObdStatusView   webServiceStatus    = null;
    private ObdStatusView   bluetoothStatus     = null;

    private Button          restartButton       = null;
    private Button          newVehicleButton    = null;

    /**
     * Whole log shown on screen; appendLog adds to it, refreshLog copies it into logView, and it
     * is cleared at the start of each web service run and on restart.
     */
    private String          logText             = "";
    private TextView        logView             = null;

    private TextView        fuelView            = null;
    private TextView        mileageView         = null;
    private LinearLayout    resultsLayout       = null;


    /**
     * Kept as final fields so setupView attaches these same listener instances to the buttons.
     */
    private final View.OnClickListener restartListener    = this::onRestartClicked;
    private final View.OnClickListener newVehicleListener = this::onNewVehicleClicked;

    /**
     * setupView must run before runDiagnostics, because the checks and starts write to the status
     * views, buttons and log view it creates; the view is added straight into btMainLayout rather
     * than returned from onCreateView.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        activity = (ActivityDiagnostics) getActivity();
        setupView();
        runDiagnostics();
    }

    /**
     * The web service result arrives as a bus event, so it only reaches onVehicleMessage while the
     * fragment is registered between onResume and onStop.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerBus();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterBus();
    }

    /**
     * If all conditions are met, start diagnostics.
     */
    private void runDiagnostics() {
        // With a network, the Bluetooth stage is not started here but chained from
        // onVehicleMessage; without one, checkNetwork logs and marks the web service ERROR, and
        // Bluetooth starts directly if enabled, otherwise both errors are logged and nothing runs.
        if (checkNetwork()) startWebServiceDiagnostics();
        else {
            if (checkBluetooth()) startBluetoothDiagnostics();
        }
    }

    private void startWebServiceDiagnostics() {
        // Clears the log before the header so each web service run starts with fresh output.
        logText = "";
        appendLog("----- WEB SERVICE DIAGNOSTICS STARTED -----\n");

        // Buttons and results stay hidden until onFinished shows the buttons again.
        newVehicleButton.setVisibility(View.GONE);
        restartButton.setVisibility(View.GONE);
        resultsLayout.setVisibility(View.GONE);

        // Bluetooth goes back to INITIAL because it only runs after the web service result is
        // handled.
        webServiceStatus.setState(ObdStatusView.ConnectionState.TRYING);
        bluetoothStatus.setState(ObdStatusView.ConnectionState.INITIAL);


        // Request all data for selected vehicle from web service to update local DB (refresh)
        Bundle bundle = new Bundle();
        // The task gets the vehicle id as a string inside a serializable HashMap under "MAP", plus
        // the DIAGNOSTICS update type under "TYPE".
        HashMap<String, Object> params = new HashMap<>();

        params.put("VEHICLE_ID", activity.vehicle.getVehicleId().toString());
        bundle.putSerializable("MAP", params);
        bundle.putSerializable("TYPE", VehicleUpdateTask.UpdateType.DIAGNOSTICS);

        // Runs the TaskFactory task on a new thread; completion or failure is posted as a
        // VehicleUpdateEvent and handled in onVehicleMessage.
        new Thread(TaskFactory.createTask(16, bundle)).start();
    }

    /**
     * Only called through runOnUiThread from onKeyValue.
     */
    private void setFuel(String f) { fuelView.setText(f); }
    private void setMileage(String m) { mileageView.setText(m); }

    /**
     * Shows the collected log text in the TextView
     */
    private void refreshLog() { logView.setText(logText); }

    /**
     * Shows activity.diagnosticsFragment through the activity's showFragment.
     */
    private void onNewVehicleClicked(View v) {
        activity.showFragment(activity.diagnosticsFragment);
    }

    /**
     * Clears both the stored log and the view before rerunning the whole sequence from the network
     * check.
     */
    private void onRestartClicked(View v) {
        logText = "";
        logView.setText(logText);
        runDiagnostics();
    }

    private void showRestartButtons() {
        newVehicleButton.setVisibility(View.VISIBLE);
        restartButton.setVisibility(View.VISIBLE);
    }

    /* Makes results layout visible (OBD Device data) */
    private void showResultsLayout() {
        resultsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The isRegistered check matters because EventBus throws if a subscriber registers twice.
     */
    private void registerBus() { if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this); }

    private void unregisterBus() {EventBus.getDefault().unregister(this); }

    /**
     * Appends specified message to TextView of activity
     *
     * @param message           Message to be displayed on TextView
     */
    private void appendLog(String message) {
        // Only REGULAR and ADMINISTRATOR types record messages, and any other type drops them;
        // null is skipped, and each message gets an extra newline, so a message ending in "\n"
        // leaves a blank line. The refresh is posted to the UI thread so this can be called from
        // listener callbacks.
        switch(activity.type) {
            case REGULAR:
            case ADMINISTRATOR:
                if (message != null) {
                    logText += message + "\n";
                    activity.runOnUiThread(this::refreshLog);
                }
                break;

            default:
                break;
        }
    }

    private void setupView() {
        // Inflated without a parent, then attached by hand to btMainLayout below, replacing
        // whatever that layout held.
        layoutRoot = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.ll_bt_diagnostics, null);

        logView         = layoutRoot.findViewById(R.id.tvMsg);
        fuelView        = layoutRoot.findViewById(R.id.tv_diagnostics_fuel);
        mileageView     = layoutRoot.findViewById(R.id.tv_diagnostics_mileage);
        resultsLayout   = layoutRoot.findViewById(R.id.ll_diagnostics_results);

        // The debug scroll area is hidden for REGULAR and shown for every other type.
        ScrollView debugResults = layoutRoot.findViewById(R.id.sv_debug_results);
        restartButton = layoutRoot.findViewById(R.id.bRestart);
        newVehicleButton = layoutRoot.findViewById(R.id.bNewVehicle);

        restartButton.setOnClickListener(restartListener);
        newVehicleButton.setOnClickListener(newVehicleListener);

        if (activity.type.equals(ActivityDiagnostics.DiagnosticsType.REGULAR)) debugResults.setVisibility(View.GONE);
        else debugResults.setVisibility(View.VISIBLE);

        // Results stay hidden until onFinished reports success for a REGULAR run.
        resultsLayout.setVisibility(View.GONE);

        activity.btMainLayout.removeAllViews();
        activity.btMainLayout.addView(layoutRoot);

        createStatusIndicators();
    }

    /**
     * Creates the status indicators for each connection type.
     */
    private void createStatusIndicators() {
        LinearLayout statusIndicatorLayout = layoutRoot.findViewById(R.id.ll_visual_progress);

        // Both indicators start INITIAL and are given the ll_visual_progress layout; web service
        // is created before Bluetooth.
        webServiceStatus = new ObdStatusView(activity, activity, StatusMessages.ConnectionType.WEB_SERVICE,
                ObdStatusView.ConnectionState.INITIAL, statusIndicatorLayout);
        bluetoothStatus = new ObdStatusView(activity, activity, StatusMessages.ConnectionType.BLUETOOTH,
                ObdStatusView.ConnectionState.INITIAL, statusIndicatorLayout);
    }

    /* Checks to see if Bluetooth is enabled on device. Returns false if disabled and displays message in TextView */
    private boolean checkBluetooth() {
        // Stays true unless the default adapter reports Bluetooth disabled, in which case the
        // failure is logged and the Bluetooth indicator set to ERROR.
        boolean result = true;

        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            result = false;

            appendLog("BLUETOOTH IS NOT ENABLED. TURN ON BLUETOOTH AND TRY AGAIN.\n");

            bluetoothStatus.setState(ObdStatusView.ConnectionState.ERROR);
        }

        return result;
    }

    /* Checks to see if Device has activeNetwork connection. Returns false if inactive and displays message in TextView */
    private boolean checkNetwork() {
        boolean result = true;

        // A connection type of 0 is treated as no network; the web service indicator then goes to
        // ERROR.
        if (DeviceInfo2.getConnectionType().intValue() == 0) {
            result = false;

            appendLog("NO NETWORK AVAILABLE. MAKE SURE YOU ARE CONNECTED TO A NETWORK AND TRY AGAIN.\n");

            webServiceStatus.setState(ObdStatusView.ConnectionState.ERROR);
        }

        return result;
    }

    private void startBluetoothDiagnostics() {
        // BluetoothDiagnostics gets this fragment as its listener, the vehicle VIN and the
        // diagnostics type, and reports back through onMessage, onKeyValue and onFinished.
        bluetoothStatus.setState(ObdStatusView.ConnectionState.TRYING);

        // Instantiates BluetoothDiagnostics class and passes it a reference to this fragment class to get event updates.
        BluetoothDiagnostics diagnostics = new BluetoothDiagnostics(this, activity.vehicle.getVin(), activity.type);
        diagnostics.start();
    }

    /* Executes once data has been sent from web service update. Initializes diagnostics to OBD device. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVehicleMessage(VehicleUpdateTask.VehicleUpdateEvent e) {
        // For a status other than the two handled, message stays empty and appendLog still adds a
        // bare newline.
        String message = "";

        switch (e.getStatus()) {
            case "VEHICLES_UPDATE_COMPLETE":
                webServiceStatus.setState(ObdStatusView.ConnectionState.SUCCEEDED);

                // Reloads the vehicle from the local DB by VIN so the summary and the Bluetooth
                // stage use the refreshed data.
                activity.vehicle.loadByAssetTagOrVin(activity.vehicle.getVin());
                message = buildSuccessMessage();
                break;

            case "VEHICLES_UPDATE_ERROR":
                webServiceStatus.setState(ObdStatusView.ConnectionState.FAILED);
                message = buildFailureMessage(e.getMessage());
                break;
        }

        appendLog(message);

        // Continues execution of diagnostics with OBD device, whether web service data update failed or succeeded.
        bluetoothStatus.setState(ObdStatusView.ConnectionState.TRYING);
        if (checkBluetooth()) startBluetoothDiagnostics();
    }


    /**
     * Text is upper-cased with Locale.US so the output does not change with the device locale.
     */
    private String buildSuccessMessage() {
        StringBuilder builder = new StringBuilder();

        builder.append("Successfully connected to web service and updated local DB for the following vehicle:")
               .append("\nID: ")   .append(activity.vehicle.getVehicleId())
               .append("\nVIN: ")  .append(activity.vehicle.getVin())
               .append("\nYEAR: ") .append(activity.vehicle.getModelYear())
               .append("\nMAKE: ") .append(activity.vehicle.getMakeName())
               .append("\nMODEL: ").append(activity.vehicle.getModelName());


        String[] macAddresses = VehicleModule.getMacAddresses(AppReve.getInstance2().getDatabase(), activity.vehicle.getVehicleId(), 1);

        // A null result is reported as no MACs; an empty array prints the header with no entries.
        if (macAddresses != null) {
            builder.append("\n\nThe following MACs are stored in the local DB for this vehicle: \n");

            // Numbered from 0, so two stored MACs print as "MAC 0: …" and "MAC 1: …".
            for (int i = 0; i < macAddresses.length; i++) {
                builder.append("MAC ")
                        .append(i)
                        .append(": ")
                        .append(macAddresses[i])
                        .append("\n");
            }
        } else {
            builder.append("\nError: There are no MACs stored in the local DB for this vehicle.\n");
        }

        return builder.toString().toUpperCase(Locale.US);
    }

    /**
     * The error is concatenated as is, so a null error shows as "NULL".
     */
    private String buildFailureMessage(String error) {
        return ("Could not connect to web service and update local DB.\n" +
                "Error: " + error + "\n").toUpperCase(Locale.US);
    }

    @Override
    public void onMessage(String message) {
        appendLog(message);
    }

    @Override
    public void onKeyValue(String key, String value) {

        // Only FUEL and MILEAGE are shown; other keys are ignored. Fuel gets a percent suffix, so
        // "42" shows as "42 %".
        switch(key) {
            case "FUEL":
                String fuelText = value + " %";
                activity.runOnUiThread(() -> setFuel(fuelText));
                break;

            case "MILEAGE":
                activity.runOnUiThread(() -> setMileage(value));
                break;
        }
    }

    /**
     * Status 0 marks Bluetooth SUCCEEDED and, for REGULAR runs, reveals the results panel; 1 marks
     * it FAILED; any other value leaves the indicator as is. The Integer is unboxed by the switch,
     * so a null status throws NullPointerException.
     */
    @Override
    public void onFinished(String finalMessage, Integer status) {
        activity.runOnUiThread(this::showRestartButtons);

        switch(status) {
            case 0:
                if (activity.type == ActivityDiagnostics.DiagnosticsType.REGULAR) activity.runOnUiThread(this::showResultsLayout);

                bluetoothStatus.setState(ObdStatusView.ConnectionState.SUCCEEDED);
                break;

            case 1:
                bluetoothStatus.setState(ObdStatusView.ConnectionState.FAILED);
                break;
        }

        // The final message comes first, followed by the closing footer in every outcome.
        appendLog(finalMessage + "\n\n ----- DIAGNOSTICS FINISHED -----");
    }
}
