/*
 * Lets the user type or scan a vehicle asset tag or VIN, looks it up in the app database, and then
 * either opens the inspection history for the matching vehicle or shows an invalid-ID dialog.
 * onCreate builds the BarcodeScanner over the content frame before calling setupViews, because
 * setupViews attaches the scanner overlay and wires the retrieve and scan buttons. A scan result
 * only fills the text field, whether it arrives through onScanResult or onActivityResult; the
 * lookup runs only when retrieve is pressed. On rotation the typed ID is kept in savedVehicleId,
 * the layout is rebuilt, and setupViews writes the ID back.
 */
package com.mivolix.android.transitcheck.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.support.BarcodeScanner;
import com.mivolix.android.transitcheck.utils.TextSpans;
import com.mivolix.core.ui.e.OptionDialog;

import app.util.LogoLoader;
import app.util.Logger;

public class ActivityReportHistoryRetrieval extends BaseTestActivity implements OptionDialog.OptionListener, BarcodeScanner.ScanResultCallback
{
	private static final String TAG = ActivityReportHistoryRetrieval.class.getSimpleName();

	private BarcodeScanner presenter = null;
	private EditText vehicleIdInput = null;
	/**
	 * Carries the typed text across the layout rebuild in onConfigurationChanged, where setupViews
	 * writes it into the new field; its empty start value gives an empty field on first creation.
	 */
	private String savedVehicleId = "";

	/**
	 * Held as fields so that every setupViews call attaches the same listener instances to the
	 * newly inflated buttons.
	 */
	private final View.OnClickListener retrieveClickListener = this::onRetrieveClicked;
	private final View.OnClickListener scanClickListener = this::onScanClicked;

	private void setupViews()
	{
		// inflate base layout
		try
		{
			LayoutInflater layoutInflater = getLayoutInflater();

			LinearLayout llBase = findViewById(R.id.llInspectionItemBase);
			// Adds the vehicle-ID layout as children of llBase. A failure here is recorded and
			// logged and setup carries on, but the later findViewById calls rely on this layout
			// being present.
			layoutInflater.inflate(R.layout.ll_layout_vehicle_id, llBase);
			llBase.requestFocus();

			//	So keyboard doesn't pop up
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
			{
				imm.hideSoftInputFromWindow(llBase.getWindowToken(), 0);
			}
		}
		catch (Exception e)
		{
			FirebaseCrashlytics.getInstance().recordException(e);
			Logger.logFatal(TAG, e.getMessage());
		}

		String logoPath = LogoLoader.getLogoFile("secondary_logo.png").getAbsolutePath();
		// Falls back to the bundled icon when the secondary logo file cannot be loaded.
		if (!loadLogo(logoPath))
		{
			loadLogoResource(R.drawable.ic_transitcheck_logo_icon);
		}

		TextView tvTestHeader = findViewById(R.id.tvTestHeader);
		tvTestHeader.setText("ENTER Vehicle ID");

		vehicleIdInput = findViewById(R.id.etBus);
		vehicleIdInput.setHint(TextSpans.smallText("CLICK HERE TO ENTER VEHICLE ID"));
		vehicleIdInput.setText(savedVehicleId);

		Button btnRetrieve = findViewById(R.id.bStart);
		btnRetrieve.setOnClickListener(retrieveClickListener);
		btnRetrieve.setText("RETRIEVE INSPECTIONS");

		findViewById(R.id.bScan).setOnClickListener(scanClickListener);

		configureScreen(false, false);

		FrameLayout vContent = findViewById(R.id.activity_content);
		// This runs again after each rebuild because setContentView replaces the frame the overlay
		// was attached to.
		presenter.attachOverlay(vContent);
	}

	private void onScanClicked(View view)
	{
		presenter.startScan();
	}

	private void onRetrieveClicked(View view)
	{
		String entry = vehicleIdInput.getText().toString();

		// Clears any earlier error first, so a previous "cannot be empty" message disappears once
		// a non-empty entry is submitted.
		vehicleIdInput.setError(null);

		// Only a zero-length entry is rejected; text made only of spaces still goes to the lookup.
		if (entry.isEmpty())
		{
			vehicleIdInput.setError("Vehicle ID cannot be empty");
		}
		else
		{
			lookupVehicle(entry);
		}
	}

	private void onVehicleIdClicked(View v)
	{
		vehicleIdInput.setCursorVisible(true);
	}

	private void lookupVehicle(String vehicleId)
	{
		Vehicle vehicle = new Vehicle(AppReve.getInstance2().getDatabase());
		// Any positive count counts as a match. The loaded vehicle's own ID, not the typed text,
		// is what gets passed on as VEHICLE_ID.
		int found = vehicle.loadByAssetTagOrVin(vehicleId);
		if (found > 0)
		{
			// show inspections for vehicle
			Intent intent = new Intent(this, ActivityReportHistory.class);
			intent.putExtra("VEHICLE_ID", vehicle.getVehicleId());
			startActivity(intent);
		}
		else
		{
			// The dialog has no buttons and uses code -1, so it never reaches the code-0 finish
			// branch in onConfirmed.
			OptionDialog confirm = new OptionDialog(null, this, "INVALID VEHICLE ID", "Invalid vehicle ID provided. Contact management to verify vehicle ID or check the vehicle ID and try again.", -1);
			confirm.setHasButtons(false);
			confirm.show();
		}
	}


	// region callbacks
	@Override
	public void onConfirmed(Integer code)
	{
		// Only code 0 closes this activity; the invalid-ID dialog uses -1.
		if (code == 0)
		{
			finish();
		}
	}

	@Override
	public void onCancelled(Integer code)
	{

	}

	@Override
	public void onScanResult(String code)
	{
		vehicleIdInput.setText(code);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intentResult)
	{
		super.onActivityResult(requestCode, resultCode, intentResult);
		// Request code 0 only. RESULT_OK fills the field from the SCAN_RESULT extra,
		// RESULT_CANCELED empties it, and any other result leaves the field unchanged.
		if (requestCode == 0)
		{
			if (resultCode == RESULT_OK)
			{
				String contents = intentResult.getStringExtra("SCAN_RESULT");
				vehicleIdInput.setText(contents);
			}
			else if (resultCode == RESULT_CANCELED)
			{
				vehicleIdInput.setText("");
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// super is not called, so back leaves only when no scan is showing; a showing scan is
		// cancelled instead and the press is swallowed.
		if (presenter.noScanShowing())
		{
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		int orientation = newConfig.orientation;

		// remember vehicle id
		savedVehicleId = vehicleIdInput.getText().toString();
		presenter.stopScanning();

		// For any other orientation value the ID is still saved and scanning stopped, but the
		// existing layout is kept.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			setContentView(R.layout.activity_base_test);
			setupViews();
		}
	}
	// endregion

	// region android specific methods
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		FrameLayout vContent = findViewById(R.id.activity_content);

		// Created before setupViews, which calls presenter.attachOverlay and would otherwise
		// dereference null.
		presenter = new BarcodeScanner(this, this, vContent);

		setupViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true without adding any items.
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Paired with resumeBarCodeListener in onResume.
		presenter.closeScanner();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The cursor stays hidden until the field is tapped, and onVehicleIdClicked then shows it.
		// Together with the always-hidden soft input mode, this keeps the keyboard from appearing
		// on resume.
		vehicleIdInput.setCursorVisible(false);
		vehicleIdInput.setOnClickListener(this::onVehicleIdClicked);

		presenter.resumeBarCodeListener();

		updateTitle(null, null, null);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	// endregion
}
