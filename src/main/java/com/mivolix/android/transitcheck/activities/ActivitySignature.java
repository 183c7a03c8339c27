/*
 * Collects the inspector's handwritten signature for an inspection, saves it to a file and moves
 * the inspection on to the next screen. When the INSPECTION extra is positive, onCreate loads the
 * inspection along with its staff user and vehicle, builds the views and requests a signature
 * photo. onClickCertified writes the drawn signature into a folder named after the inspection row,
 * marks the inspection in progress and opens the landing screen. Back shows a swipe dialog: its
 * onConfirmed callback marks the inspection complete and leaves, and onCancelled performs the
 * default back navigation.
 */
package com.mivolix.android.transitcheck.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.dialogs.SwipeConfirmDialog;
import com.mivolix.android.transitcheck.inspection.Inspection;
import com.mivolix.android.transitcheck.inspection.TemplateStore;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.support.SignatureView;
import com.mivolix.android.transitcheck.utils.SignaturePhotoUtils;
import com.mivolix.core.ui.ToastHelper;
import com.mivolix.core.ui.e.OptionDialog;

import app.database.Staff;
import app.util.LogoLoader;
import app.util.Logger;
import app.util.PrefsStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public class ActivitySignature extends BaseTestActivity implements OptionDialog.OptionListener, SwipeConfirmDialog.SwipeListener
{
	private static final String TAG = ActivitySignature.class.getSimpleName();

	private Inspection inspection = null;
	/**
	 * Loaded from the inspection's user ID and used for the title and the signature photo. This
	 * field, the vehicle and the inspection stay null when no positive inspection ID was passed.
	 */
	private Staff inspectionDao = null;
	private Vehicle vehicleStore = null;
	private SQLiteDatabase database;

	private SignatureView signatureView = null;

	@SuppressLint("SetTextI18n")
	private void setupViews()
	{
		// inflate base layout
		try
		{
			LayoutInflater layoutInflater = getLayoutInflater();

			LinearLayout llBase = findViewById(R.id.llInspectionItemBase);

			layoutInflater.inflate(R.layout.ll_layout_signature, llBase);
		}
		catch (Exception e)
		{
			FirebaseCrashlytics.getInstance().recordException(e);
			Logger.logFatal(TAG, e.getMessage());
		}

		RelativeLayout rlSignature = findViewById(R.id.rl_signature);
		// A new SignatureView is created on each setupViews call, so rebuilding after rotation
		// starts with an empty signature.
		signatureView = new SignatureView(this);
		rlSignature.addView(signatureView);

		Button clearBtn = findViewById(R.id.bClearSignature);
		clearBtn.setOnClickListener(this::onClearClicked);

		String logoPath = LogoLoader.getLogoFile("secondary_logo.png").getAbsolutePath();
		if (!loadLogo(logoPath))
		{
			loadLogoResource(R.drawable.ic_transitcheck_logo_icon);
		}

		// Binds the header views before headerText and locationText are written; onCreate also
		// binds once before the first setupViews.
		bindViews();

		headerText.setText("INSPECTOR SIGNATURE");
		locationText.setText("CERTIFY INSPECTION");
		updateTitle(inspection, inspectionDao, vehicleStore);

		TemplateStore templateStore = new TemplateStore(database);
		// The template title is set only when an inspection was loaded.
		if (inspection != null)
		{
			templateStore.loadTemplate(inspection.getTemplateId());
			setTemplateTitle(templateStore.getName().toUpperCase(Locale.US));
		}
		LinearLayout layTestLocation = findViewById(R.id.ll_tv_test_location);
		layTestLocation.setVisibility(View.GONE);
	}

	private void onClearClicked(View v)
	{
		signatureView.clear();
	}

	// region callbacks
	@Override
	public void onConfirmed(Integer code)
	{
		inspection.setStateAndUpdateEndTime(Inspection.STATE_COMPLETE);

		String shouldGoBack = PrefsStore.getString2("SYNCROMATICS", "");
		// An empty SYNCROMATICS value returns to the staff menu, and CLEAR_TOP removes any
		// activities above an existing staff menu instance. Otherwise the value is removed, a
		// FINISH broadcast is sent, and this activity finishes after 1000 ms.
		if (shouldGoBack.isEmpty())
		{
			Intent staffIntent = new Intent(this, ActivityStaffMenu.class);
			staffIntent.putExtra("USER", inspection.getUserId());
			staffIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(staffIntent);
		}
		else
		{
			Handler handler = new Handler();

			PrefsStore.remove2("SYNCROMATICS");

			Intent finishIntent = new Intent("com.mivolix.android.transitcheck.FINISH");
			sendBroadcast(finishIntent);

			handler.postDelayed(this::finish, 1000);
		}
	}

	@Override
	public void onCancelled(Integer code)
	{
		// Calls the superclass directly, because this class's own onBackPressed would show the
		// dialog again.
		super.onBackPressed();
	}

	@Override
	public void onBackPressed()
	{
		new SwipeConfirmDialog(this, this, "BACK UP OR END INSPECTION",
			"Would you like to go back one item or end current inspection?", 1, "GO BACK", "END", false).show();
	}

	public void onClickCertified(View view)
	{
		try
		{
			if (signatureView.hasSignature())
			{
				File appDir = getExternalFilesDir(null);
				// The folder is named after the inspection row ID, or "tester" when no inspection
				// is loaded; for example, row 42 gives 42/signature.png under the app's external
				// files directory.
				File dir = (inspection != null) ? new File(appDir, inspection.getRowId().toString()) : new File(appDir, "tester");
				File file = new File(dir, "signature.png");

				if (!dir.exists())
				{
					dir.mkdirs();
				}

				file.createNewFile();
				FileOutputStream fos = new FileOutputStream(file);
				// The bitmap is written as JPEG at quality 100, and the stream is closed before
				// the inspection state changes.
				signatureView.getSignature().compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();

				// Set only after the file has been written; a failure before this point is logged
				// and the screen stays as it is.
				inspection.setStateAndUpdateEndTime(Inspection.STATE_IN_PROGRESS);

				Handler handler = new Handler();

				Intent confirmIntent = new Intent(this, ActivityLanding.class);
				confirmIntent.putExtra("INSPECTION", inspection.getRowId());
				startActivity(confirmIntent);
				// Zero animations make the landing screen appear instantly, and the delayed finish
				// lets it come up before this activity closes.
				overridePendingTransition(0, 0);

				handler.postDelayed(this::finish, 1000);
			}
			else
			{
				ToastHelper.showWarning("INSPECTION MUST BE CERTIFIED TO CONTINUE");
			}

		}
		catch (Exception e)
		{
			FirebaseCrashlytics.getInstance().recordException(e);
			Logger.logFatal(TAG, e.getMessage());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		int orientation = newConfig.orientation;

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

		// Defaults to -1; only IDs greater than 0 load the inspection, user and vehicle.
		Long id = getIntent().getLongExtra("INSPECTION", -1L);

		database = AppReve.getInstance2().getDatabase();
		if (id > 0)
		{
			inspectionDao = new Staff(database);
			vehicleStore = new Vehicle(database);
			inspection = new Inspection(database);
			inspection.loadInsp(id);
			inspectionDao.loadById(inspection.getUserId());
			vehicleStore.loadById(inspection.getVehicleId());
		}

		// Binds once so the first setupViews can write header text; setupViews calls bindViews
		// again after its own inflation.
		bindViews();

		setupViews();

		configureScreen(false, false);

		SignaturePhotoUtils.takeSignaturePicture(this, inspectionDao, inspection, 2);

		setNavigationEnabled(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}
	// endregion
}
