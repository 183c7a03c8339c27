/*
 * Lets the user enter or scan a VIN in the pairing activity and then continue to the activity's
 * main fragment. It registers itself as the activity's scan result receiver, so a scanned VIN
 * fills the entry field. Start loads a Vehicle from the local DB into activity.vehicleSource. It
 * then shows a "key on engine on" dialog only if the loaded id is not negative. Confirming that
 * dialog with code 1 replaces this fragment with activity.mainFragment. activity.vehicleId is set
 * to -1 when the screen is shown, reduced by one per invalid VIN and set to 0 on a valid one.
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
import com.mivolix.android.transitcheck.activities.ActivityPairing;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.utils.TextSpans;
import com.mivolix.core.ui.ToastHelper;
import com.mivolix.core.ui.e.OptionDialog;

public class LocateFragment extends Fragment implements ActivityPairing.ScanResultListener, OptionDialog.OptionListener {

    private EditText vinField = null;
    private ActivityPairing activity = null;
    private final View.OnClickListener scanListener  = this::onScanClicked;
    private final View.OnClickListener startListener = this::onStartClicked;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        activity = (ActivityPairing) getActivity();
        // Must be set before a scan can deliver its result, since onScanResult is only reached
        // through the activity.
        activity.resultListener = this;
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
        b2.setText(getString(R.string.start_locate));
        b1.setOnClickListener(scanListener);

        activity.btMainLayout.removeAllViews();
        activity.btMainLayout.addView(layout);

        // Starting value that isVinValid later decrements or sets to 0.
        activity.vehicleId = -1;
    }

    private void onScanClicked(View v) {
        activity.bluetoothHelper.startScan();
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
            // Each press builds a new Vehicle and replaces vehicleSource; the loader takes either
            // an asset tag or a VIN.
            activity.vehicleSource = new Vehicle(AppReve.getInstance2().getDatabase());
            activity.vehicleSource.loadByAssetTagOrVin(asset);

            showKeyOnDialog();
        }
    }

    /**
     * Updates UI to show scanned VIN in TextView field
     */
    @Override
    public void onScanResult(String scannedVin) {
        vinField.setError(null);
        vinField.setText(scannedVin);
    }

    private void showKeyOnDialog() {
        if(isVinValid()) {
            // Request code 1 is what onConfirmed checks to move on; the dialog is shown without
            // buttons.
            OptionDialog dialog = new OptionDialog(this, activity, "KEY ON ENGINE ON",
                    "Start the vehicle, and press OK to scan for PTM", 1);

            dialog.setHasButtons(false);
            dialog.show();
        }
    }

    private boolean isVinValid() {
        boolean result = true;

        // A negative id means the load found no vehicle; for example, two failed tries move
        // vehicleId from -1 to -3.
        if(activity.vehicleSource.getVehicleId() < 0) {
            ToastHelper.showError("INVALID VIN - TRY AGAIN");

            activity.vehicleId -= 1;
            result = false;

        } else {
            activity.vehicleId = 0;
        }

        return result;
    }

    @Override
    public void onConfirmed(Integer i) {
        // Only code 1 acts; any other code leaves the screen unchanged.
        if(i.intValue() == 1) {
            activity.replaceFragment(activity.mainFragment);
        }
    }

    @Override
    public void onCancelled(Integer i) {

    }
}
