/*
 * Lets a user type or scan an asset ID, looks it up in the local vehicle table, then routes to
 * history, maintenance, Bluetooth relate, TransitLock or the staff menu, as chosen by the selector
 * type in the launching intent. onCreate builds the BarcodeScanner before setupView because
 * setupView attaches the scanner's overlay. onResume creates the Vehicle lookup that the start
 * button uses, so a lookup can only run after the first resume. Scan results fill the same input
 * the start button reads. A configuration change copies the typed text into savedVehicleId so the
 * rebuilt layout can restore it.
 */
package com.mivolix.android.transitcheck.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.dialogs.SingleChoiceDialog;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.inspection.VehicleModule;
import com.mivolix.android.transitcheck.services.TaskFactory;
import com.mivolix.android.transitcheck.support.BarcodeScanner;
import com.mivolix.android.transitcheck.support.NetworkUtils;
import com.mivolix.android.transitcheck.ui_ux.VehicleIdView;
import com.mivolix.android.transitcheck.utils.TextSpans;
import com.mivolix.core.ui.e.OptionDialog;

import app.database.Staff;
import app.scheduler.TaskScheduler;
import app.util.AnalyticsEvents;
import app.util.KeyboardVisibilityListener;
import app.util.LogoLoader;
import app.util.Logger;
import app.util.PrefsStore;

public class ActivityVehicleSelector extends BaseTestActivity
        implements OptionDialog.OptionListener,
        BarcodeScanner.ScanResultCallback, KeyboardVisibilityListener.KeyboardListener {

    /**
     * Selector type codes compared against the "VEHICLE SELECTOR TYPE" intent extra; they pick the
     * start-button label in setupView and the destination in validateAndProceed.
     */
    public static final Integer SELECTOR_HISTORY = 0;
    private static final Integer SELECTOR_MAINTENANCE = 1;
    public static final Integer SELECTOR_BLUETOOTH = 2;
    private static final Integer SELECTOR_TRANSITLOCK = 3;
    public static final Integer SELECTOR_STAFF = 4;
    private static final String LOG_TAG = ActivityVehicleSelector.class.getSimpleName();
    private VehicleIdView selectorView;
    private Integer userId;
    private RelativeLayout headerLayout;

    /**
     * Created fresh in every onResume and reloaded by each lookup; null before the first resume.
     */
    private Vehicle vehicleRepository = null;
    /**
     * Carries the typed ID across a configuration change: written in onConfigurationChanged, read
     * back by setupView.
     */
    private String savedVehicleId = "";
    private BarcodeScanner presenter = null;

    private EditText vehicleIdInput = null;
    /**
     * Stays -1 only until onCreate stores the intent extra; a negative extra makes onCreate throw
     * instead.
     */
    private Integer selectorType = -1;
    /**
     * Updated on configuration changes; onKeyboardShown hides the header only when this is
     * landscape.
     */
    private int orientation = -1;

    private final View.OnClickListener scanClickListener = this::onScanClick;

    private final View.OnClickListener startClickListener = this::onStartClick;

    /**
     * Builds the selector UI inside the current layout and wires the start and scan buttons. It
     * runs from onCreate and again after each orientation change, so it may only depend on state
     * that onCreate has already set (selectorType, presenter).
     */
    private void setupView() {

        try {

            LinearLayout lin_vehicle = findViewById(R.id.llInspectionItemBase);
            selectorView = new VehicleIdView(this, null, lin_vehicle);

            LinearLayout llInspectionItem = lin_vehicle;
            // Focus moves to the container and the soft keyboard is dismissed, so the screen opens
            // without the keyboard covering the buttons.
            llInspectionItem.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(llInspectionItem.getWindowToken(), 0);
            }



        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(LOG_TAG, ex.getMessage());
        }

        TextView tvTestHeader = findViewById(R.id.tvTestHeader);
        tvTestHeader.setText("Enter Asset ID");

        vehicleIdInput = selectorView.getVehicleIdEditText();
        vehicleIdInput.setHint(TextSpans.smallText("ASSET ID"));
        // Restores text kept across a rebuild; empty on first creation.
        vehicleIdInput.setText(savedVehicleId);
        headerLayout = findViewById(R.id.rl_header);

        // Example: type 2 labels the button START, types 3 and 4 label it NEXT; any other
        // non-negative type keeps the default label of VehicleIdView.
        if (selectorType.equals(SELECTOR_HISTORY)) {
            selectorView.setStartText("VIEW HISTORY");
        } else if (selectorType.equals(SELECTOR_MAINTENANCE)) {
            selectorView.setStartText("VIEW MAINTENANCE");
        } else if (selectorType.equals(SELECTOR_BLUETOOTH)) {
            selectorView.setStartText("START");
        } else if (selectorType.equals(SELECTOR_STAFF) || selectorType.equals(SELECTOR_TRANSITLOCK)) {
            selectorView.setStartText("NEXT");
        }

        selectorView.setStartOnClickListener(startClickListener);
        selectorView.setScanVehicleOnClickListener(scanClickListener);

        // Falls back to the bundled drawable when the secondary logo file cannot be shown.
        if (!loadLogo(LogoLoader.getLogoFile("secondary_logo.png").getAbsolutePath())) {
            loadLogoResource(R.drawable.ic_transitcheck_logo_icon);
        }



        setupToolbar(true, false);

        FrameLayout layoutRoot = findViewById(R.id.activity_content);
        // Needs the activity_content frame of the layout just set, so it runs after the layout is
        // in place in both onCreate and onConfigurationChanged.
        presenter.attachOverlay(layoutRoot);

        findViewById(R.id.ll_tv_test_location).setVisibility(View.GONE);

    }

    private void onScanClick(View v1) {
        presenter.startScan();

    }

    /**
     * Trims the input first, so an ID made only of spaces gets a field error instead of a lookup.
     */
    private void onStartClick(View v1) {
        String vehicleId = vehicleIdInput.getText().toString().trim();

        if (vehicleId.isEmpty()) {
            vehicleIdInput.setError("Asset ID Cannot Be Empty");
        } else {
            vehicleIdInput.setError(null);
            validateAndProceed(vehicleId);
        }
    }

    private void onVehicleIdClick(View v1) {
        vehicleIdInput.setCursorVisible(true);
    }

    /**
     * Called by the Bluetooth choice dialog: index 0 relates a TRANSITLOCK module and 1 an
     * INTERMOTIVE PTM module, both for the vehicle currently loaded in vehicleRepository; any
     * other index only shows a toast.
     */
    private void onBluetoothTypeSelected(int selection) {
        switch (selection) {
            case 0:
                startActivity(
                        new Intent(ActivityVehicleSelector.this,
                                ActivityTransitLockRelate.class)
                                .putExtra("VEHICLE_ID", vehicleRepository.getVehicleId())
                                .putExtra("MODULE_TYPE", "TRANSITLOCK")
                );
                break;
            case 1:
                startActivity(
                        new Intent(ActivityVehicleSelector.this,
                                ActivityTransitLockRelate.class)
                                .putExtra("VEHICLE_ID", vehicleRepository.getVehicleId())
                                .putExtra("MODULE_TYPE", "INTERMOTIVE PTM")
                );
                break;

            default:
                Toast.makeText(ActivityVehicleSelector.this, "Invalid Selection", Toast.LENGTH_SHORT)
                        .show();
                break;
        }
    }

    /**
     * Resolves the ID by asset tag or VIN. A positive count means a vehicle was loaded into
     * vehicleRepository, and every branch below reads its ID from there. A zero or negative count
     * shows the invalid-ID dialog without buttons.
     */
    private void validateAndProceed(String vehicleId) {

        OptionDialog dialog;
        Boolean hasButtons = false;
        int nLoad = vehicleRepository.loadByAssetTagOrVin(vehicleId);
        Integer icon = -1;

        if (nLoad > 0) {

            // When online, a task built by TaskFactory with this vehicle's ID is queued
            // immediately, before navigating, so it runs whichever destination is chosen below.
            if (NetworkUtils.isNetworkConnected()) {

                Bundle bundle = new Bundle();
                bundle.putString("VEHICLE_ID", vehicleRepository.getVehicleId().toString());
                TaskScheduler ts = AppReve.getInstance2().getAppSession();
                ts.scheduleImmediate(TaskFactory.createTask(28, bundle), TaskScheduler.ScheduleMode.TRANSIT_CHECK);

            }

            if (selectorType.equals(SELECTOR_HISTORY)) {

                Intent intent = new Intent(this, ActivityReportHistory.class);
                intent.putExtra("VEHICLE_ID", vehicleRepository.getVehicleId());
                startActivity(intent);

            } else if (selectorType.equals(SELECTOR_MAINTENANCE)) {

                Intent intent = new Intent(this, ActivityVehicleMaintenanceItems.class);
                intent.putExtra("VEHICLE ID", vehicleRepository.getVehicleId());
                intent.putExtra("ITEM ID", -1);
                startActivity(intent);

            } else if (selectorType.equals(SELECTOR_BLUETOOTH)) {

                SingleChoiceDialog.ChoiceListener listener = this::onBluetoothTypeSelected;
                SingleChoiceDialog dialogSelector;
                dialogSelector = new SingleChoiceDialog(listener, this, "RELATE BLUETOOTH MODULE", "Select the type of bluetooth device to relate to a asset");
                dialogSelector.show();

            } else if (selectorType.equals(SELECTOR_TRANSITLOCK)) {

                SQLiteDatabase db = AppReve.getInstance2().getDatabase();
                // Looks for a module of type 2 on this vehicle; without one the user gets an error
                // dialog instead of the TransitLock screen.
                VehicleModule repository = VehicleModule.getByVehicleAndType(db,
                        vehicleRepository.getVehicleId(), 2);

                if (repository != null) {

                    Intent intent = new Intent(this, ActivityTransitLock.class);
                    intent.putExtra(("vehicle_id"), vehicleRepository.getVehicleId());
                    intent.putExtra(("mac"), repository.getMacAddress());
                    // Sends true only when the module's type code is 2.
                    intent.putExtra("lock_type", repository.getModuleTypeCode() == 2);
                    startActivity(intent);

                } else {
                    dialog = new OptionDialog(null, this, "TRANSITLOCK ERROR",
                            "This asset does not have TransitLock assigned to it. Please complete relating process in the admin menu and try again.",
                            icon);
                    dialog.setHasButtons(hasButtons);
                    dialog.show();
                }

            } else if (selectorType.equals(SELECTOR_STAFF)) {

                String eventLabel = null;

                //  Check to see if the user has selected a new asset
                int lastVehicleId = PrefsStore.getVehicleId();

                // Example: stored ID 12 and selected 7 logs new_vehicle_selected; stored -1 logs
                // first_time_vehicle_selected; stored 7 with selected 7, or a stored 0, logs
                // nothing.
                if (lastVehicleId > 0 && lastVehicleId != vehicleRepository.getVehicleId()) {
                    eventLabel = "new_vehicle_selected";
                    AnalyticsEvents.logVehicleSelection(eventLabel);
                } else if (lastVehicleId == -1) {
                    eventLabel = "first_time_vehicle_selected";
                    AnalyticsEvents.logVehicleSelection(eventLabel);
                }

                // The chosen vehicle is written to the config store and to both preference entries
                // before the staff menu opens, so refreshHeader in later screens can read
                // VEHICLE_ID.
                settings.setLastInspVehicle(vehicleRepository.getVehicleId());
                PrefsStore.setVehicleId(vehicleRepository.getVehicleId());
                PrefsStore.putInt2("VEHICLE_ID", vehicleRepository.getVehicleId());
                Intent intent = new Intent(ActivityVehicleSelector.this, ActivityStaffMenu.class);
                intent.putExtra("USER", userId);
                startActivity(intent);

            }

        } else {
            dialog = new OptionDialog(null, this, "INVALID ASSET ID",
                    "Invalid asset ID provided. Check asset ID and try again.", icon);
            dialog.setHasButtons(hasButtons);
            dialog.show();
        }
    }

    @Override
    public void onConfirmed(Integer iTrigger) {

    }

    @Override
    public void onCancelled(Integer iTrigger) {

    }

    /**
     * A scan only replaces the input text; the user still presses start to run the lookup.
     */
    @Override
    public void onScanResult(String text) {
        vehicleIdInput.setText(text);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only request codes 0 and 8 are handled here; any other result is left to the superclass.
        if (requestCode != 0 && requestCode != 8) {
            return;
        }

        // Clears the etBus field first, so it stays empty unless an OK result supplies
        // SCAN_RESULT.
        EditText plateNumber = this.findViewById(R.id.etBus);
        plateNumber.setText("");
        if (resultCode == RESULT_OK) {
            String contents = data.getStringExtra("SCAN_RESULT");
            plateNumber.setText(contents);

        } else if (resultCode == RESULT_CANCELED) {
            plateNumber.setText("");
        }

    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity only when the scanner reports no scan view showing; otherwise
        // the press is consumed and nothing else happens here.
        if (presenter.noScanShowing()) {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //  Clean up resources from the bar code reader
        orientation = newConfig.orientation;
        // Scanning stops before the layout is replaced. The typed text is saved because setupView
        // builds a new input field.
        presenter.stopScanning();
        savedVehicleId = vehicleIdInput.getText().toString();
        // An undefined orientation skips the rebuild and keeps the existing views.
        if (orientation == Configuration.ORIENTATION_PORTRAIT ||
                orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_base_test);
            setupView();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseTestActivity.onCreate has already set activity_base_test, so activity_content can be
        // found here.
        super.onCreate(savedInstanceState);

        FrameLayout root = findViewById(R.id.activity_content);
        presenter = new BarcodeScanner(this, this, root);

        Integer selectorType = this.getIntent().getIntExtra("VEHICLE SELECTOR TYPE", -1);
        userId = this.getIntent().getIntExtra("USER", -1);

        // A missing extra defaults to -1 and aborts creation with IllegalArgumentException.
        if (selectorType < 0) {
            throw new IllegalArgumentException("Invalid Asset Selector Type Provided");
        }

        this.selectorType = selectorType;

        final View container = findViewById(android.R.id.content);
        // Keyboard show and hide callbacks arrive at onKeyboardShown and onKeyboardHidden.
        new KeyboardVisibilityListener(container, this);

        orientation = getResources().getConfiguration().orientation;
        setupView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with resumeBarCodeListener in onResume.
        presenter.closeScanner();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The cursor stays hidden until the user taps the field, which calls onVehicleIdClick.
        vehicleIdInput.setCursorVisible(false);
        vehicleIdInput.setOnClickListener(this::onVehicleIdClick);

        SQLiteDatabase db = AppReve.getInstance2().getDatabase();

        try {

            // The header shows the last signed-in staff member only when a positive ID is stored;
            // failures are logged and do not stop the resume.
            int lastUserId = PrefsStore.getInt2("LAST_USER_ID", -1);

            if (lastUserId > 0) {

                Staff staff = new Staff(db);
                staff.loadById(lastUserId);
                updateTitle(null, staff, null);

            }

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(LOG_TAG, ex.getMessage());
        }

        // Must exist before the start button is used, since validateAndProceed calls it without a
        // null check.
        vehicleRepository = new Vehicle(db);
        presenter.resumeBarCodeListener();
        // Keeps the soft keyboard hidden when the window gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onKeyboardShown() {
        // The start and scan buttons are hidden while typing; in landscape the header is also
        // hidden to free vertical space.
        selectorView.setButtonsHidden(true);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            headerLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void onKeyboardHidden() {
        // Restores everything onKeyboardShown may have hidden, whatever the orientation.
        headerLayout.setVisibility(View.VISIBLE);
        selectorView.setButtonsHidden(false);
    }
}
