/*
 * Hosts the pairing screen. onCreate reads the stored last user id and the intent's vehicle id,
 * loads that vehicle, builds a BarcodeScanner over the content frame and shows PairingFragment
 * there. Scan text arrives two ways, directly through the BarcodeScanner callback and through
 * onActivityResult for request code 0, and both are passed to resultListener. That listener is
 * called without a null check, so it must be set before any result arrives. The scanner is closed
 * in onPause and its listener resumed in onResume, where the last user is also reloaded for the
 * header title.
 */
package com.mivolix.android.transitcheck.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.activities.fragments.LocateFragment;
import com.mivolix.android.transitcheck.activities.fragments.PairingFragment;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.support.BarcodeScanner;

import app.database.Staff;
import app.util.Logger;
import app.util.PrefsStore;

public class ActivityPairing extends BaseActivity implements BarcodeScanner.ScanResultCallback {
  /**
   * Receives scan text from either source. An empty string means the activity-result scan was
   * cancelled.
   */
  public interface ScanResultListener {
    void onScanResult(String scanResult);
  }

  private static final String TAG = ActivityPairing.class.getSimpleName();
  public Integer vehicleId = -1;
  public Vehicle vehicleSource = null;
  public BarcodeScanner bluetoothHelper = null;
  public FrameLayout btMainLayout = null;
  public ViewGroup contentLayout = null;
  /**
   * Both fragments are created once in onCreate. Only mainFragment is shown there, and
   * replaceFragment can swap in either one later.
   */
  public LocateFragment secondaryFragment = null;
  public PairingFragment mainFragment = null;
  private Integer lastUserId = null;
  public ScanResultListener resultListener = null;

  /**
   * Swaps the fragment in the activity_content frame, the same layout handed to BarcodeScanner in
   * onCreate. commit() schedules the change rather than applying it at once.
   */
  public void replaceFragment(Fragment fragment) {
    FragmentTransaction transaction = getFragmentManager().beginTransaction();
    transaction.replace(R.id.activity_content, fragment);
    transaction.commit();
  }

  @Override
  public void onScanResult(String scanResult) {
    resultListener.onScanResult(scanResult);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    // Only request code 0 is handled. RESULT_OK passes on the SCAN_RESULT extra, RESULT_CANCELED
    // passes an empty string, and other result codes are dropped.
    if (requestCode == 0) {
      if (resultCode == RESULT_OK) {
        resultListener.onScanResult(intent.getStringExtra("SCAN_RESULT"));
      } else if (resultCode == RESULT_CANCELED) {
        resultListener.onScanResult("");
      }
    }
  }

  /**
   * Back closes the screen only when no scan is showing. A showing scan is cancelled instead, and
   * the press goes no further.
   */
  @Override
  public void onBackPressed() {
    if (bluetoothHelper.noScanShowing()) {
      finish();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_bluetooth_diagnostics_dos);
    setupHeader(false, false);
    // Any exception during setup is recorded to Crashlytics and logged, and the activity carries
    // on with whichever fields were already assigned.
    try {
      // Kept for onResume, which loads this user to set the title. The value is -1 when no user
      // was stored.
      lastUserId = PrefsStore.getInt2("LAST_USER_ID", -1);
      contentLayout = (FrameLayout) findViewById(R.id.activity_content);
      btMainLayout = (FrameLayout) findViewById(R.id.fl_bt_main);
      ImageView logoView = (ImageView) findViewById(R.id.iv_diagnostics_logo);

      secondaryFragment = new LocateFragment();
      mainFragment = new PairingFragment();
      bluetoothHelper = new BarcodeScanner(this, this, contentLayout);
      Intent intent = getIntent();
      // A missing extra gives -1. loadById is still called with it, and its result is not checked.
      Integer preVehicleId = intent.getIntExtra("VEHICLE_ID", -1);
      vehicleSource = new Vehicle(AppReve.getInstance2().getDatabase());
      vehicleSource.loadById(preVehicleId);
      replaceFragment(mainFragment);
      // Keeps the soft keyboard hidden when the screen opens.
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    } catch (Exception ex) {
      FirebaseCrashlytics.getInstance().recordException(ex);
      Logger.logFatal(TAG, ex.getMessage());
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Closing the scanner here pairs with resumeBarCodeListener in onResume.
    bluetoothHelper.closeScanner();
  }

  @Override
  protected void onResume() {
    super.onResume();
    try {
      // A fresh Staff is loaded on each resume so the title shows the stored last user. A failure
      // is only recorded, and the scanner is still resumed below.
      Staff session = new Staff(AppReve.getInstance2().getDatabase());
      session.loadById(lastUserId);
      updateTitle(null, session, null);
    } catch (Exception ex) {
      FirebaseCrashlytics.getInstance().recordException(ex);
      Logger.logFatal(TAG, ex.getMessage());
    }

    bluetoothHelper.resumeBarCodeListener();
  }
}
