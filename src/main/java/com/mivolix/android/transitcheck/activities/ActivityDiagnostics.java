/*
 * Hosts the diagnostics screens and relays barcode scan results to whichever fragment has set
 * scanListener. onCreate picks the mode from the DIAGNOSTICS_TYPE extra, loads the current
 * vehicle, creates a BarcodeScanner over the content frame and shows the menu fragment. The public
 * fields let fragments reach the vehicle, the scanner and each other. Results arrive either from
 * the scanner callback or from an activity result with request code 0, and both go to the same
 * listener. The scanner is closed in onPause and resumed in onResume, where the header title is
 * also set from the last user's staff record.
 */
package com.mivolix.android.transitcheck.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.activities.fragments.DiagnosticsFragment;
import com.mivolix.android.transitcheck.activities.fragments.VinEntryFragment;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.support.BarcodeScanner;

import app.database.Staff;
import app.util.Logger;
import app.util.PrefsStore;

public class ActivityDiagnostics extends BaseActivity implements BarcodeScanner.ScanResultCallback {

    private static final String TAG = ActivityDiagnostics.class.getSimpleName();

    public enum DiagnosticsType {
        REGULAR,
        ADMINISTRATOR
    }

    /**
     * Set once in onCreate: REGULAR when the extra is 0 or missing, ADMINISTRATOR for any other
     * value.
     */
    public DiagnosticsType type = null;
    public Vehicle vehicle = null;

    public BarcodeScanner bluetoothHandler = null;

    public FrameLayout btMainLayout = null;

    public VinEntryFragment diagnosticsFragment = null;
    /**
     * Replaced by a new instance in onCreate before it is first shown.
     */
    public DiagnosticsFragment menuFragment = new DiagnosticsFragment();

    private Integer lastUserId = null;

    public void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes whatever fragment currently sits in activity_content, so only one screen
        // shows at a time.
        fragmentTransaction.replace(R.id.activity_content, fragment);
        fragmentTransaction.commit();
    }


    public interface ScanResultListener {
        void onScanned(String result);
    }

    /**
     * Must be set before any scan result arrives, since both result paths call it directly.
     */
    public ScanResultListener scanListener = null;

    // Override //
    @Override
    public void onScanResult(String scanResult) {
        scanListener.onScanned(scanResult);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) { // Barcode //
            // A cancelled scan is reported as an empty string so the listener still gets a call;
            // other result codes produce no call.
            if (resultCode == RESULT_OK) {
                scanListener.onScanned(data.getStringExtra("SCAN_RESULT"));
            } else if (resultCode == RESULT_CANCELED) {
                scanListener.onScanned("");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back only closes the activity when noScanShowing() returns true; otherwise the press is
        // ignored.
        if (!bluetoothHandler.noScanShowing()) {
            return;
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_diagnostics_dos);
        setUpHeader(false, false);

        // Any failure during setup is recorded to Crashlytics and logged, and the activity stays
        // open with only the fields assigned before the failure.
        try {
            type = (getIntent().getIntExtra("DIAGNOSTICS_TYPE", 0) == 0) ? DiagnosticsType.REGULAR : DiagnosticsType.ADMINISTRATOR;
            lastUserId = PrefsStore.getInt2("LAST_USER_ID", -1);

            FrameLayout flActivityContent = (FrameLayout) findViewById(R.id.activity_content);
            btMainLayout = (FrameLayout) findViewById(R.id.fl_bt_main);
            diagnosticsFragment = new VinEntryFragment();
            menuFragment = new DiagnosticsFragment();

            bluetoothHandler = new BarcodeScanner(ActivityDiagnostics.this, this, flActivityContent);

            int vehicleId = PrefsStore.getInt2("VEHICLE_ID", -1);
            vehicle = new Vehicle(AppReve.getInstance().getBackupDatabase());
            vehicle.loadById(vehicleId);


            showFragment(menuFragment);
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        bluetoothHandler.closeScanner();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            Staff staff = new Staff(AppReve.getInstance().getBackupDatabase());
            // lastUserId was read in onCreate and is -1 when no LAST_USER_ID is stored.
            staff.loadById(lastUserId);
            updateTitle(null, staff, null);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
        }
        // Placed outside the try so the scanner listener resumes even when loading the staff title
        // fails.
        bluetoothHandler.resumeBarCodeListener();
    }
}
