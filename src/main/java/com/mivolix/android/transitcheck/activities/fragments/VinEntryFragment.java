/*
 * Shows the VIN entry screen that opens diagnostics. It registers itself as the activity's scan
 * listener, so a scanned VIN fills the entry field. Start loads a Vehicle from the local DB into
 * activity.vehicle, which DiagnosticsFragment later reads for its id and VIN, and then shows
 * activity.menuFragment.
 */
package com.mivolix.android.transitcheck.activities.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.activities.ActivityDiagnostics;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.utils.TextSpans;

/**
 * Shows the initial fragment for VIN input for Diagnostics
 */
public class VinEntryFragment extends Fragment implements ActivityDiagnostics.ScanResultListener {

    /**
     * Hosting activity, cast in onCreate; it holds the vehicle, the scan handler and btMainLayout.
     */
    private ActivityDiagnostics activity = null;
    private EditText vinField = null;

    private final View.OnClickListener scanListener  = this::onScanClicked;
    private final View.OnClickListener startListener = this::onStartClicked;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        activity = (ActivityDiagnostics) getActivity();
        // Must be set so the activity can route scan results to onScanned.
        activity.scanListener = this;
        showVinEntry();
    }

    /**
     * Initializes the UI view prompting the user to enter the VIN of the vehicle
     * being inspected.
     */
    private void showVinEntry() {
        LinearLayout layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.ll_layout_vehicle_id, null, false);

        vinField = layout.findViewById(R.id.etBus);
        vinField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        vinField.setHint(TextSpans.smallText("CLICK HERE TO ENTER VEHICLE ID"));

        Button b1 = layout.findViewById(R.id.bScan);
        Button b2 = layout.findViewById(R.id.bStart);
        b2.setOnClickListener(startListener);
        // Shares the layout with the pairing screen, so only the Start label is set here.
        b2.setText(getString(R.string.start_diagnostics));
        b1.setOnClickListener(scanListener);

        activity.btMainLayout.removeAllViews();
        // Replaces whatever btMainLayout showed with this entry form.
        activity.btMainLayout.addView(layout);
    }

    private void onScanClicked(View v) {
        // Results come back asynchronously through onScanned.
        activity.bluetoothHandler.startScan();
    }

    /**
     * Creates vehicle instance and attempts to load vehicle data for entered/scanned VIN
     */
    private void onStartClicked(View v) {
        // Used untrimmed, so whitespace-only input passes the empty check.
        String asset = vinField.getText()
                .toString();

        vinField.setError(null);

        if (asset.isEmpty()) vinField.setError("VIN CANNOT BE EMPTY");
        else {
            // A new Vehicle replaces activity.vehicle on each press and is looked up by asset tag
            // or VIN before the menu is shown.
            activity.vehicle = new Vehicle(AppReve.getInstance2().getDatabase());
            activity.vehicle.loadByAssetTagOrVin(asset);

            activity.showFragment(activity.menuFragment);
        }
    }

    /**
     * Updates UI to show scanned VIN in TextView field
     */
    @Override
    public void onScanned(String scannedVin) {
        // Clears any earlier empty VIN error before filling in the scanned value.
        vinField.setError(null);
        vinField.setText(scannedVin);
    }
}
