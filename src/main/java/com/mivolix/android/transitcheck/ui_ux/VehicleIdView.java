/*
 * Vehicle-id entry panel made of a text field plus Start, Scan and last-asset buttons. On
 * construction it loads the last-used vehicle from stored preferences and the backup database,
 * then shows either the last-asset button or the Start button. A text watcher keeps that choice in
 * step with the field: an empty field with a known last vehicle shows the last-asset button, and
 * any other text shows Start. Callers attach the Start and Scan handlers and read the field
 * through the public accessors.
 */
package com.mivolix.android.transitcheck.ui_ux;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.util.PrefsStore;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.utils.TextSpans;

public class VehicleIdView extends LinearLayout {
    private EditText vehicleIdField;
    private LinearLayout buttonsLayout;
    private Button startButton;
    private Button scanButton;
    private Button lastVehicleButton;

    private Boolean hasLastVehicle;
    private String lastVehicleId = "-1";

    public enum DisplayMode {
        LAST_VEHICLE,
        NEW_VEHICLE
    }

    public VehicleIdView(Context context, AttributeSet attrs, LinearLayout parentLayout) {
        super(context, attrs);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = null;

        if (layoutInflater != null) {
            // With attachToRoot true the inflater returns parentLayout itself, so the widgets
            // below are looked up under parentLayout, not under this view.
            view = layoutInflater.inflate(R.layout.ll_layout_vehicle_id, parentLayout, true);
        }

        if (view != null) {
            vehicleIdField = view.findViewById(R.id.etBus);

            vehicleIdField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String vehicleIdText = s.toString();

                    // hasLastVehicle is unboxed here and is assigned only in loadLastVehicle, so
                    // the field's text must not change before that call runs below.
                    if (vehicleIdText.length() < 1 && hasLastVehicle.booleanValue()) {
                        setDisplayMode(DisplayMode.LAST_VEHICLE);
                    }
                    else {
                        setDisplayMode(DisplayMode.NEW_VEHICLE);
                    }
                }
            });

            vehicleIdField.setHint(TextSpans.smallText("ENTER VEHICLE ID"));

            startButton = view.findViewById(R.id.bStart);
            scanButton = view.findViewById(R.id.bScan);
            lastVehicleButton = view.findViewById(R.id.bLastVehicle);
            buttonsLayout = view.findViewById(R.id.ll_buttons);

            lastVehicleButton.setOnClickListener(btn -> onLastVehicleClicked(btn));

            // Must run before setDisplayMode so that hasLastVehicle is non-null when it is
            // unboxed.
            loadLastVehicle();
            setDisplayMode(hasLastVehicle.booleanValue() ? DisplayMode.LAST_VEHICLE : DisplayMode.NEW_VEHICLE);
        }
    }

    private void loadLastVehicle() {
        // Reads the id stored under VEHICLE_ID, with -1 passed as the fallback.
        Integer lastVehicleId4Db = PrefsStore.getInt2("VEHICLE_ID", -1);
        Vehicle vehicle = new Vehicle(AppReve.getInstance2().getBackupDatabase());

        hasLastVehicle = vehicle.loadById(lastVehicleId4Db);

        // When the lookup fails, the id string falls back to the text "-1".
        lastVehicleId = (hasLastVehicle.booleanValue()) ? vehicle.getAssetNumber() : "-1";
    }

    private void onLastVehicleClicked(View btn) {
        // Filling the field fires the watcher. With a non-empty asset number such as "1234" it
        // already switches to NEW_VEHICLE, and the explicit call below gives the same result.
        vehicleIdField.setText(lastVehicleId);

        setDisplayMode(DisplayMode.NEW_VEHICLE);
    }

    /**
     * Only swaps Start against the last-asset button. The Scan button is never touched here.
     */
    private void setDisplayMode(DisplayMode mode) {
        switch (mode) {
            case NEW_VEHICLE:
                startButton.setVisibility(VISIBLE);
                lastVehicleButton.setVisibility(GONE);

                break;
            case LAST_VEHICLE:
                startButton.setVisibility(GONE);

                lastVehicleButton.setVisibility(VISIBLE);
                lastVehicleButton.setText("USE LAST ASSET");

                break;
        }
    }

    public void setButtonsHidden(boolean hidden) {
        // Hides or shows the whole button container, independent of the per-button visibility set
        // by setDisplayMode.
        buttonsLayout.setVisibility(hidden ? GONE : VISIBLE);
    }

    public void setStartText(String text) {
        startButton.setText(text);
    }

    public EditText getVehicleIdEditText() {
        return vehicleIdField;
    }

    public void setScanVehicleOnClickListener(View.OnClickListener listener) {
        scanButton.setOnClickListener(listener);
    }

    public void setStartOnClickListener(View.OnClickListener listener) {
        startButton.setOnClickListener(listener);
    }
}
