/*
 * Runs a vehicle inspection as a screen that walks the stored inspection items in order. For each
 * item it builds an input view, validates the entered value, scores an outcome, and then routes
 * through optional comment, extra-data, repair, photo and video steps before it advances. Control
 * loops from refreshItem, which decides whether the current item is shown, to processEnteredValue
 * and routeNextStep, and ends in finishItem or moveToNextItem, which loads the next item or opens
 * the signature screen after the last one. These steps share fields such as the current item, the
 * entered value and the valueAccepted, photoRequired and videoRequired flags. Camera, scanner and
 * extra-data results come back through onActivityResult. Captured media are saved on a background
 * thread that lives between onResume and onPause, and recreation reloads the inspection from its
 * saved id and item order.
 */
package com.mivolix.android.transitcheck.activities;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.MessageForwarder;
import com.mivolix.android.transitcheck.cameras.camera1.Camera1PictureActivity;
import com.mivolix.android.transitcheck.cameras.camera1.Camera1VideoActivity;
import com.mivolix.android.transitcheck.cameras.camera2.Camera2Activity;
import com.mivolix.android.transitcheck.dialogs.SwipeConfirmDialog;
import com.mivolix.android.transitcheck.inspection.ImageRow;
import com.mivolix.android.transitcheck.inspection.Inspection;
import com.mivolix.android.transitcheck.inspection.InspectionItem;
import com.mivolix.android.transitcheck.inspection.StaffFlags;
import com.mivolix.android.transitcheck.inspection.TemplateImage;
import com.mivolix.android.transitcheck.inspection.TemplateStore;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.inspection.VehicleConfigFlag;
import com.mivolix.android.transitcheck.inspection.VehicleMaintenanceItems;
import com.mivolix.android.transitcheck.inspection.VehicleModule;
import com.mivolix.android.transitcheck.model.InputValidator;
import com.mivolix.android.transitcheck.model.InspectionFlag;
import com.mivolix.android.transitcheck.model.InspectionViewFactory;
import com.mivolix.android.transitcheck.model.LocationReport;
import com.mivolix.android.transitcheck.services.OnClearFromRecentService;
import com.mivolix.android.transitcheck.support.BarcodeScanner;
import com.mivolix.android.transitcheck.support.DualSlotTracker;
import com.mivolix.android.transitcheck.ui_ux.InspectionToolbar;
import com.mivolix.android.transitcheck.utils.CrashHandler;
import com.mivolix.android.transitcheck.utils.InspectionTimer;
import com.mivolix.android.transitcheck.utils.LightSensor;
import com.mivolix.android.transitcheck.utils.RandomUtil;
import com.mivolix.android.transitcheck.utils.SignaturePhotoUtils;
import com.mivolix.core.camerakt.CameraKTActivity;
import com.mivolix.core.gps.FusedGPSForActivity;
import com.mivolix.core.ui.ToastHelper;
import com.mivolix.core.ui.e.OptionDialog;
import com.mivolix.core.ui.e.TextInputDialog;
import com.mivolix.core.workers.InspectionStartedScheduler;

import app.database.ObdRecord;
import app.database.Staff;
import app.util.AnalyticsEvents;
import app.util.DateUtils;
import app.util.ExifGpsWriter;
import app.util.ImageScaler;
import app.util.KeyboardVisibilityListener;
import app.util.LogoLoader;
import app.util.Logger;
import app.util.NumberUtils;
import app.util.PrefsStore;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Implements many listener interfaces so that dialog, location, timer, light sensor, scanner,
 * toolbar, item-view and keyboard callbacks all land in one object and act on the same
 * current-item fields. Swipe-dialog codes 6 and 7 and activity request codes 0, 1, 4, 8, 11 and 12
 * tie each callback back to the step that triggered it.
 */
public class ActivityInspection extends BaseTestActivity implements View.OnClickListener,
        OptionDialog.OptionListener,
        TextInputDialog.InputListener,
        FusedGPSForActivity.LocationUpdateListener,
        LocationListener,
        MessageForwarder.MessageListener,
        InspectionTimer.TimerListener,
        SwipeConfirmDialog.SwipeListener,
        InspectionViewFactory.ValueListener,
        LightSensor.LightListener,
        BarcodeScanner.ScanResultCallback,
        InspectionToolbar.ToolbarCallback,
        KeyboardVisibilityListener.KeyboardListener {

    private static final String TAG = ActivityInspection.class.getSimpleName();

    // activity needs
    private SQLiteDatabase database = null;
    /**
     * Most recent fix. onLocationUpdate writes it from gpsProvider, and onLocationChanged writes
     * it only when no gpsProvider exists. updateGps2 copies it onto an item when the item's value
     * is accepted or its scan is skipped.
     */
    private Location lastLocation = null;

    private Staff staff = null;
    private Vehicle vehicle = null;
    private Inspection inspection = null;
    private InspectionItem inspectionItem = null;

    private ScrollView itemScroll;
    private LinearLayout itemContainer = null;
    /**
     * File made by createMediaUri for the pending capture. onActivityResult hands it to
     * MediaSaveTask or deletes it, and onSaveInstanceState keeps its path so it survives
     * recreation while a camera screen is in front.
     */
    private File mediaFile = null;

    private BarcodeScanner barcodeScanner = null;
    /**
     * Set only when a barcode item (display method 5) is built. Scan results and the skip-scan
     * button read its etValue field, and setupViews attaches the scanner overlay only once this is
     * non-null.
     */
    private View itemView = null;
    /**
     * Raw text of the current answer. moveToNextItem resets it to empty, and processEnteredValue
     * parses it according to the item's data type code.
     */
    private String enteredValue = "";
    /**
     * Location name last shown, compared in updateScreen2 so vibration and animation fire only on
     * a change of location. It starts empty, so the first location appears without feedback.
     */
    private String lastDescription = "";

    /**
     * Boxed so that null means not yet known. onCreate computes both values and restoreState2
     * restores them; onSaveInstanceState logs an error instead of saving a value that is still
     * null.
     */
    private Boolean hasPtm = null;
    private Boolean hasObd = null;

    /**
     * Set by startLocationWorker, so the inspection-started worker is enqueued only for the first
     * fix this activity instance receives.
     */
    private boolean locationRequested = false;

    /**
     * Model wrapper rebuilt from inspectionItem on every refreshItem call. It supplies the display
     * codes, criteria, note, photo and video codes, flags and names for the current item.
     */
    private com.mivolix.android.transitcheck.model.InspectionItem mItemState;
    /**
     * Location report serialised to JSON for the inspection-started worker. On the restore path it
     * is created lazily, because onCreate has no inspection yet.
     */
    private LocationReport mLocWorker;
    private InspectionTimer timer;
    /**
     * Last known orientation. onKeyboardShown hides the time and location row only when this is
     * landscape.
     */
    private int orientation = -1;

    /**
     * Thread that runs MediaSaveTask. It is started in onResume and again in onActivityResult,
     * because onPause stops it while a camera screen is open.
     */
    private HandlerThread backgroundThread;
    private Handler mBackgroundHandler;

    private LightSensor lightSensor;
    /**
     * Non-null from a rejected odometer entry until its confirmation. While it exists, every type
     * 3 entry goes through the confirm path in validateOdometer, even one that is in range.
     */
    private DualSlotTracker odometerVerifier;

    private boolean hasRandomItem = false;
    /**
     * Both flags are cleared after the first random prompt, so photo code 3 and video code 3 each
     * trigger at most one random capture per activity instance.
     */
    private boolean mayPromptPhoto = true;
    private boolean mayPromptVideo = true;
    /**
     * Remembers whether requestCapture switched the torch off, so onActivityResult can switch it
     * back on after the capture.
     */
    private boolean flashlightWasOn = false;
    /**
     * True once the current answer has passed validation or the item is being skipped. It gates
     * finishItem, the comment callbacks and whether a capture result advances the item, and
     * moveToNextItem resets it.
     */
    private boolean valueAccepted = false;
    /**
     * Computed in routeNextStep and read again by onSubmit and onRequestPermissionsResult to pick
     * the capture that starts after a comment or a permission grant.
     */
    private boolean photoRequired = false;
    private boolean videoRequired = false;
    /**
     * Repair-only mode, from the SHOW_REPAIR_ITEMS extra. Only items with pending or sent
     * maintenance are shown. Unless the post-repair flag is also set, every accepted item asks for
     * a comment and a photo.
     */
    private boolean showRepairItems = false;
    /**
     * Post-repair flag, read from the second boolean extra in onCreate. When no capture is
     * required, an accepted item opens ActivityPostRepair as request 11 instead of finishing
     * directly. In repair-only mode it also suppresses the forced comment and photo.
     */
    private boolean safeFleetRepair = false;
    /**
     * Set after the first platform fix, so the GPS and tablet timestamps are written to the
     * inspection only once.
     */
    private boolean timestampRecorded = false;

    private InputValidator itemValidator;
    private FusedGPSForActivity gpsProvider;
    private SwipeConfirmDialog confirmDialog;

    /**
     * This method sets up the views that will be displayed as well as the onClick listeners for the views.
     */
    private void setupViews() {
        // Must run after setContentView and after inspection and database are set, because the
        // lookups below and the template load depend on both.
        bindViews();
        setupNavigation(false, true);
        showToolbar();

        final ImageView descriptionField = (ImageView) findViewById(R.id.iv_item_description_test);
        descriptionField.setOnClickListener(this::onDescriptionClick);

        // Add the barcode scanner overlay to the screen
        try {
            // The overlay is attached only when a barcode item view already exists, as after a
            // configuration change on a barcode item. On the first call from onCreate, itemView is
            // still null.
            FrameLayout vg = (FrameLayout) findViewById(R.id.activity_content);
            if (vg != null && itemView != null) {
                barcodeScanner.attachOverlay(vg);
            }
        } catch (Exception e) {
            Logger.logFatal(TAG, e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        updateTitle(inspection, staff, vehicle);

        // Loads the inspection's template again only to title the screen with its name in upper
        // case.
        final TemplateStore template = new TemplateStore(database);
        template.loadTemplate(inspection.getTemplateId());
        setTitleText(template.getName().toUpperCase(Locale.US));

        InspectionToolbar toolbarHandler = findViewById(R.id.inspectionToolbar);
        toolbarHandler.setCallback(this);

        // Container and scroll view are looked up again after every layout inflation, since
        // buildItemView and the checkbox case write into them.
        itemContainer = (LinearLayout) findViewById(R.id.llInspectionItemBase);
        itemScroll = (ScrollView) findViewById(R.id.rl_item);
    }

    /**
     * Shows the item description in a dialog without buttons, built the same way as
     * showItemDescription, which the INFO toolbar action uses.
     */
    private void onDescriptionClick(View view) {
        OptionDialog dialog = new OptionDialog
                (null, this, "INSPECTION ITEM DESCRIPTION", mItemState.getDescription(), -1);
        dialog.setHasButtons(false);
        dialog.show();
    }

    /**
     * Back never leaves the screen directly. It opens a swipe dialog whose END choice reaches
     * onConfirmed with code 6 or 7. GO BACK reaches onCancelled with code 6, so on the first item
     * the cancel choice does nothing.
     */
    @Override
    public void onBackPressed() {
        if (InspectionItem.isInspectionFirstItem(inspection.getRowId(), inspectionItem)) {
            // offer only to end if on first item
            confirmDialog = new SwipeConfirmDialog(this, this,
                    "END INSPECTION", "Would you like to end current inspection?",
                    7, "CANCEL", "END", false);
        } else {
            confirmDialog = new SwipeConfirmDialog(this, this,
                    "BACK UP OR END INSPECTION", "Would you like to go back one item or " +
                    "end current inspection?", 6, "GO BACK",
                    "END", false);
        }
        confirmDialog.show();
    }

    /**
     * Views tagged with the scan or skip-scan strings belong to the barcode item. Any untagged
     * view is treated as the submit control: its answer is read through InputValidator for the
     * current data type and then processed.
     */
    @Override
    public void onClick(View v) {
        Object o = v.getTag();

        if (o != null) {
            // handle barcode scanner buttons
            if (o.toString().equals(getString(R.string.scan))) {
                // Without a scanner the item is skipped and, since moveToNextItem gets true, its
                // record is deleted.
                if (barcodeScanner != null) {
                    barcodeScanner.startScan();
                } else {
                    // unable to start the scanner
                    ToastHelper.showError("Unable to use the scanner");
                    valueAccepted = true;
                    moveToNextItem(true);
                }
            } else if (o.toString().equals(getString(R.string.skip_scan))) {
                EditText et = (EditText) itemView.findViewById(R.id.etValue);
                // Skipping with an empty field records the value COULD NOT BE SCANNED with outcome
                // 2 and opens a comment dialog whose second button is disabled. Its OK then
                // finishes the item through onSubmit. A typed value instead advances without
                // passing through processEnteredValue.
                if (et.getText().toString().isEmpty()) {
                    if (lastLocation != null) {
                        updateGps2(lastLocation);
                    }
                    valueAccepted = true;
                    enteredValue = "COULD NOT BE SCANNED";
                    inspectionItem.setValue(enteredValue);
                    inspectionItem.setOutcome(2);
                    showCommentDialog(false);
                } else {
                    moveToNextItem(false);
                }
            }
        } else {
            hideKeyboard2(v);
            enteredValue = InputValidator.readInputValue(this, mItemState.getDisplay().getDisplayDataTypeCode());
            processEnteredValue(mItemState.getDisplay().getDisplayDataTypeCode());
        }
    }

    /**
     * Validates enteredValue for the data type code and scores the outcome with the matching
     * criteria method. On success it stores value and location and routes onward; on failure it
     * shows at most a toast and stays on the item. For an unlisted code valueAccepted keeps its
     * previous value, which moveToNextItem sets to false for each new item.
     */
    private void processEnteredValue(int inputType) {
        switch (inputType) {

            case 1:
            case 7:
            case 10:
            case 15:
                // Integer.valueOf runs only after validateInput accepts the text, so the validator
                // is what keeps unparsable input away from the parse.
                valueAccepted = itemValidator.validateInput(enteredValue, inputType);
                if (valueAccepted) {
                    inspectionItem.setOutcome(itemValidator.matchIntegerCriteria(Integer.valueOf(enteredValue), mItemState));
                }
                break;

            case 2:
                valueAccepted = itemValidator.validateInput(enteredValue, inputType);
                if (valueAccepted) {
                    // Type 2 also writes the fuel level onto the inspection, and type 3 writes the
                    // odometer.
                    inspection.setFuel(Integer.valueOf(enteredValue));
                    inspectionItem.setOutcome(itemValidator.matchIntegerCriteria(Integer.valueOf(enteredValue), mItemState));
                }
                break;

            case 3:
                // The && skips validateOdometer when the format check fails, so a malformed entry
                // never creates or feeds the odometer verifier.
                valueAccepted = itemValidator.validateInput(enteredValue, inputType) && validateOdometer();
                if (valueAccepted) {
                    inspection.setOdo(Integer.valueOf(enteredValue));
                    inspectionItem.setOutcome(itemValidator.matchIntegerCriteria(Integer.valueOf(enteredValue), mItemState));
                }
                break;

            case 4:
            case 5:
            case 16:
            case 17:
                valueAccepted = itemValidator.validateInput(enteredValue, inputType);
                if (valueAccepted) {
                    inspectionItem.setValue(enteredValue);
                    inspectionItem.setOutcome(itemValidator.matchTextCriteria(enteredValue, mItemState));
                }
                break;

            // Any accepted value of this type scores outcome 1, without criteria.
            case 6:
                valueAccepted = itemValidator.validateInput(enteredValue, inputType);
                if (valueAccepted) {
                    inspectionItem.setOutcome(1);
                }
                break;

            case 8:
                valueAccepted = itemValidator.validateInput(enteredValue, inputType);
                if (valueAccepted) {
                    // Fraction text is turned into a number by NumberUtils.parseFraction before it
                    // is compared with the item's criteria.
                    inspectionItem.setOutcome(itemValidator.matchFractionCriteria(NumberUtils.parseFraction(enteredValue), mItemState));
                }
                break;

            case 9:
            case 12:
            case 13:
            case 14:
                valueAccepted = itemValidator.validateInput(enteredValue, inputType);
                if (valueAccepted) {
                    inspectionItem.setOutcome(itemValidator.matchDecimalCriteria(Double.valueOf(enteredValue), mItemState));
                }
                break;

            case 11:
                valueAccepted = itemValidator.validateInput(enteredValue, inputType);
                if (valueAccepted) {
                    inspectionItem.setOutcome(itemValidator.matchStringCriteria(enteredValue, mItemState));
                }
                break;

            default:
                break;
        }

        // Every accepted type ends here, so the value is stored even for types whose case already
        // stored it.
        if (valueAccepted) {
            // store the entered data
            inspectionItem.setValue(enteredValue);

            // mark vehicle status as Transitlock Required if the user marks something as failed
            if (inspectionItem.getOutcome() == 3) {
                // Outcome 3 reaches markRepairRequired only when the vehicle's STATUS_CODE config
                // flag reads 1. markRepairRequired then also checks the item's own repair flag.
                final int statusCode = VehicleConfigFlag.getFlagValue(database, vehicle.getVehicleId(), VehicleConfigFlag.STATUS_CODE);
                if (statusCode == 1) {
                    markRepairRequired();
                }
            }

            // use last GPS read if available
            if (lastLocation != null) {
                updateGps2(lastLocation);
            }

            // skip the extra steps when the value matches the item's reference value
            if (mItemState.getInspectionDate() != null && inspectionItem.getValue().equals(mItemState.getInspectionDate())) {
                // Finishing here bypasses routeNextStep, so no comment, extra screen, photo or
                // video is requested for such a value.
                finishItem();
            } else {
                // Otherwise routeNextStep chooses among comment, extra screen, capture and repair
                // screen, using the outcome just set.
                routeNextStep();
            }

        } else {
            // Display a toast if the entered data cannot be used
            if (!itemValidator.getErrorMessage().isEmpty()) {
                // With an empty message nothing is shown, and the user stays on the item.
                Toast.makeText(this, itemValidator.getErrorMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * This method is used to display the submit comment dialog menu option.
     *
     * @param optional boolean representing whether or not the comment is optional
     */
    private void showCommentDialog(boolean optional) {
        // The dialog is prefilled with the item's current notes, and its results come back through
        // onSubmit and onConfirm. setSecondaryEnabled(optional) keeps the second button off when a
        // comment is mandatory.
        TextInputDialog dialog = new TextInputDialog(this, this,
                "ENTER A COMMENT", "Please provide a description", "OK", "CANCEL",
                inspectionItem.getNotes());
        dialog.setSecondaryEnabled(optional);
        dialog.show();
    }

    /**
     * Starts the background thread that will be used for processing captured photos and videos.
     */
    private void startBackgroundThread() {
        // The null check means calling this from both onResume and onActivityResult starts at most
        // one thread. The handler is bound to that thread's looper, so posted MediaSaveTask runs
        // are kept off the UI thread.
        if (backgroundThread == null) {
            try {
                backgroundThread = new HandlerThread("InspectionBackground");
                backgroundThread.start();
                mBackgroundHandler = new Handler(backgroundThread.getLooper());
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG, e.getMessage());
            }
        }
    }

    /**
     * Connects to the GPS service and requests location updates.
     */
    private void startGpsUpdates() {
        // Without fine-location permission it only logs and returns. No permission request is made
        // here, so platform updates stay off on this resume.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Logger.logWarning(TAG, "Permissions not granted in startGpsCommand()");
            return;
        }

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {

            if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
                // Asks for updates at most every 500 ms with no minimum distance, delivered to
                // onLocationChanged.
                try {
                    // Request location updates and provide data to this activity
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, this);
                } catch (IllegalArgumentException | SecurityException e) {
                    Logger.logFatal(TAG, e.getMessage());
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else {
                Logger.logWarning(TAG, "Unable to get gps provider in startGpsCommand()");
            }
        }
    }

    /**
     * Sets the flag first so later fixes skip this method. It creates the report if none exists
     * yet, records the fix, and enqueues the inspection-started worker with the report as JSON.
     */
    private void startLocationWorker(Location location) {
        locationRequested = true;
        if (mLocWorker == null) mLocWorker = new LocationReport(inspection);
        mLocWorker.updateLocation(location);
        InspectionStartedScheduler scheduler = new InspectionStartedScheduler();
        scheduler.enqueueInspectionStartedWorker(this, mLocWorker.toJson());
    }

    /**
     * quitSafely still lets MediaSaveTask runs that were already posted complete, and join blocks
     * onPause until they do. The fields are cleared only after join returns.
     */
    private void stopBackgroundThread() {
        if (backgroundThread != null) {
            backgroundThread.quitSafely();

            try {
                backgroundThread.join();
                backgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG, e.getMessage());
            }
        }
    }

    /**
     * True when the item is in the maintenance table and at least one record for this vehicle,
     * item and location is pending or sent; done records do not count. refreshItem uses this to
     * decide what repair-only mode shows.
     */
    private boolean hasPendingMaintenance() {
        boolean hasPending = false;
        if (VehicleMaintenanceItems.isItemStored(database, this.inspectionItem.getItemId())) {
            Integer locationId = mItemState.getLocationId();
            if (VehicleMaintenanceItems.getItemRowCountByPortalStateAndLocation
                    (database, this.vehicle.getVehicleId(), this.inspectionItem.getItemId(),
                            VehicleMaintenanceItems.PORTAL_STATE_PENDING, locationId) > 0 ||
                    VehicleMaintenanceItems.getItemRowCountByPortalStateAndLocation
                            (database, this.vehicle.getVehicleId(), this.inspectionItem.getItemId(),
                                    VehicleMaintenanceItems.PORTAL_STATE_SENT, locationId) > 0) {
                hasPending = true;
            }
        }
        return hasPending;
    }

    /**
     * Disconnects the activity from receiving location updates.
     */
    private void stopGpsUpdates() {
        // Removes only the platform listener registered in startGpsUpdates; gpsProvider is handled
        // through the listener registry.
        LocationManager locMan = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        if (locMan != null) {
            try {
                locMan.removeUpdates(this);
            } catch (IllegalArgumentException e) {
                Logger.logFatal(TAG, e.getMessage());
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            Logger.logWarning(TAG, "Unable to get location service in stopGpsCommand()");
        }
    }

    /**
     * Copies a fix onto the current item. If reading the coordinates throws IllegalStateException,
     * the item gets 0.0, 0.0 instead, so the item still carries a location value.
     */
    private void updateGps2(Location l) {
        if (inspectionItem != null) {
            try {
                storeCoordinates(l.getLatitude(), l.getLongitude());
            } catch (IllegalStateException e) {
                storeCoordinates(0.0, 0.0);
                Logger.logFatal(TAG + " updateGps", e.getMessage());
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            Logger.logWarning(TAG, "InspectionItem is null in updateGps()");
        }
    }

    /**
     * Any exception from setLocation is logged and reported rather than allowed to interrupt value
     * processing.
     */
    private void storeCoordinates(double rawLatitude, double rawLongitude) {
        try {
            inspectionItem.setLocation(rawLatitude, rawLongitude);
        } catch (Exception e) {
            Logger.logFatal(TAG, e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Refreshes the header, the location line and the logo for mItemState. refreshItem calls it
     * only for items that are shown.
     */
    private void updateScreen2() {
        if (headerText != null) {
            headerText.setText(mItemState.getName().toUpperCase(Locale.US));

            LinearLayout ll = (LinearLayout) findViewById(R.id.ll_tv_test_location);
            if (ll != null) {
                ll.setVisibility(View.VISIBLE);
            }

        } else {
            Logger.logWarning(TAG, "updateScreen mHeader is null");
        }

        // Update the inspection location
        if (locationText != null) {
            String itemLocationName = mItemState.getLocationName();

            // Only a change of location name triggers feedback; an unchanged name is simply
            // written again.
            if (!lastDescription.equals(itemLocationName)) {
                try {
                    locationText.setText(itemLocationName.toUpperCase(Locale.US));

                    // The first location since the activity started finds lastDescription empty,
                    // so it is recorded without vibration or animation.
                    if (!lastDescription.isEmpty()) {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                            lastDescription = mItemState.getLocationName();

                            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            if (vibrator != null && vibrator.hasVibrator()) {
                                // Starts after 0 ms, then four buzzes of 100 ms, each followed by
                                // a 200 ms pause. Repeat index -1 plays the pattern once.
                                long[] mVibratePattern = new long[]{0, 100, 200, 100, 200, 100, 200, 100, 200};
                                // VIBRATE ON OFF FROM MILLIS INDEX 0
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // we have a vibrator and we are on oreo so to be safe with alerts
                                    vibrator.vibrate(VibrationEffect.createWaveform(mVibratePattern, -1));
                                } else {
                                    vibrator.vibrate(mVibratePattern, -1);
                                }
                            }

                            // Both a view animation and a property animator run on the location
                            // text to signal the new location.
                            Animation animationLoaded = AnimationUtils.loadAnimation(this, R.anim.insp_location_updated);
                            animationLoaded.reset();
                            locationText.clearAnimation();
                            locationText.setAnimation(animationLoaded);

                            AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(this,
                                    R.animator.property_animator);
                            set.setTarget(locationText);
                            set.start();
                        } else {
                            lastDescription = mItemState.getLocationName();
                        }
                    } else {
                        lastDescription = mItemState.getLocationName();
                    }
                } catch (Exception e) {
                    Logger.logFatal(TAG, e.getMessage());
                }
            } else {
                locationText.setText(mItemState.getLocationName().toUpperCase(Locale.US));
            }

        } else {
            Logger.logWarning(TAG, "updateScreen mHeader is null");
        }

        try {

            // The item's template image is preferred. When it is missing or has an empty path, the
            // secondary logo from LogoLoader is passed on, and updateLogo falls back further if
            // that file does not exist.
            TemplateImage image = TemplateImage.getByImageId((long) mItemState.getImageId());

            if (image != null && !image.getPath().isEmpty()) {
                updateLogo(new File(image.getPath()));
            } else {
                updateLogo(LogoLoader.getLogoFile("secondary_logo.png"));
            }

        } catch (NullPointerException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
        }
    }

    /**
     * Sets the toolbar badge for earlier maintenance records of this item at this location, with
     * its level and target page. Example: 2 pending and 1 sent give badge 3, level 2, page 0. None
     * pending or sent with 4 done give badge 4, level 0, page 2. No records at all hide the badge.
     */
    private void updateMaintenanceBadge() {
        // bail if the maintenance damage drawable displays in toolbar is null
        if (previousItemText == null) {
            Logger.logWarning(TAG + " updateScreen", "mMaintenanceItems is null");
            return;
        }

        // The stored check comes first, so items without maintenance entries skip every count
        // query.
        if (VehicleMaintenanceItems.isItemStored(database, inspectionItem.getItemId())) {
            final Integer locationId = mItemState.getLocationId();
            final Integer vehicleId = vehicle.getVehicleId();
            final Integer itemId = inspectionItem.getItemId();

            // count to determine if to show the badge or not
            if (VehicleMaintenanceItems.getItemRowCountAndLocation
                    (database, vehicleId, itemId, locationId) > 0) {
                int pendingRows = VehicleMaintenanceItems.getItemRowCountByPortalStateAndLocation
                        (database, vehicleId, itemId, VehicleMaintenanceItems.PORTAL_STATE_PENDING, locationId);

                int sentRows = VehicleMaintenanceItems.getItemRowCountByPortalStateAndLocation
                        (database, vehicleId, itemId, VehicleMaintenanceItems.PORTAL_STATE_SENT, locationId);

                int totalRecords = 0;

                if (pendingRows > 0) {
                    totalRecords += pendingRows;
                }

                if (sentRows > 0) {
                    totalRecords += sentRows;
                }

                // Done records are counted only when nothing is pending or sent, so the number
                // matches the most urgent state shown.
                if (totalRecords == 0) {
                    totalRecords = VehicleMaintenanceItems.getItemRowCountByPortalStateAndLocation
                            (database, vehicleId, itemId, VehicleMaintenanceItems.PORTAL_STATE_DONE, locationId);
                }

                String numMaintDamage = String.valueOf(totalRecords);
                previousItemText.setNumber(numMaintDamage);
                previousItemText.setVisibility(View.VISIBLE);

                // Page and level follow the same priority: pending first, then sent, otherwise
                // done. The page index is passed to ActivityVehicleMaintenanceItems.
                int page_to_display;
                if (VehicleMaintenanceItems.getItemRowCountByPortalStateAndLocation
                        (database, vehicleId, itemId, VehicleMaintenanceItems.PORTAL_STATE_PENDING, locationId) > 0) {
                    page_to_display = 0;
                    previousItemText.setLevel(this, 2);
                } else if (VehicleMaintenanceItems.getItemRowCountByPortalStateAndLocation
                        (database, vehicleId, itemId, VehicleMaintenanceItems.PORTAL_STATE_SENT, locationId) > 0) {
                    page_to_display = 1;
                    previousItemText.setLevel(this, 1);
                } else {
                    page_to_display = 2;
                    previousItemText.setLevel(this, 0);
                }

                // Copied into a final local because the lambda needs an effectively final value.
                final int page = page_to_display;
                previousItemText.setOnClickListener(view -> openMaintenanceItems(page, locationId, view));
                return;
            }
        }

        previousItemText.setVisibility(View.GONE);
    }

    /**
     * Replaces the item area with a view chosen by display method code: 1 slider, 2 input, 3
     * radio, 4 checkbox, 5 barcode. Other codes leave the area empty. Only the barcode view is
     * kept in itemView, and hasRandomItem goes to the radio and checkbox views.
     */
    private void buildItemView() {
        itemContainer.removeAllViews();

        switch (mItemState.getDisplay().getDisplayMethodCode()) {
            case 1:
                itemContainer.addView(InspectionViewFactory.createSliderView(this, this, mItemState));
                break;

            case 2:
                itemContainer.addView(InspectionViewFactory.createInputView(this, this, mItemState));
                break;

            case 3:
                itemContainer.addView(InspectionViewFactory.createRadioView(this, this, mItemState, hasRandomItem));
                break;

            case 4:
                itemContainer.addView(InspectionViewFactory.createCheckBoxView(this, mItemState, hasRandomItem));
                // The scroll position is reset to the top for each new checkbox item.
                itemScroll.scrollTo(0, 0);
                break;

            case 5:
                itemView = InspectionViewFactory.createBarcodeView(this, this, mItemState);
                itemContainer.addView(itemView);
                break;

            default:
                break;
        }

        // Hides any keyboard left open from the previous item. Passing null lets hideKeyboard2 use
        // the focused view.
        hideKeyboard2(null);
    }

    /**
     * Opens the maintenance history screen for this vehicle, item and location, on the page chosen
     * in updateMaintenanceBadge: 0 pending, 1 sent, 2 done.
     */
    private void openMaintenanceItems(int page_to_display, Integer locationId, View view) {
        AnalyticsEvents.logInspectionEvent("prev_maintenance_for_item");

        Intent intent = new Intent(this, ActivityVehicleMaintenanceItems.class);
        intent.putExtra("PAGE TO DISPLAY", page_to_display);
        intent.putExtra("VEHICLE ID", this.vehicle.getVehicleId());
        intent.putExtra("ITEM ID", this.inspectionItem.getItemId());
        intent.putExtra("LOCATION ID", locationId);
        startActivity(intent);
    }

    /**
     * Rebuilds the screen for the current inspection item, or moves on if the item is not to be shown.
     */
    private void refreshItem() {
        if (inspectionItem == null) {
            return;
        }
        // A fresh model is built on each call, so whatever was loaded into inspectionItem (next
        // item, back one item, restore) is picked up.
        mItemState = new com.mivolix.android.transitcheck.model.InspectionItem(inspectionItem);

        boolean showItem = false;

        if (mItemState.isValid()) {

            // Display code 2 shows the item only when OBD data exists. Code 3 shows it when there
            // is none, or when needsObdCheck finds no exceptions for its item type. Any other code
            // leaves it hidden.
            switch (mItemState.getDisplayCode()) {
                case 1: // always show item
                    showItem = true;
                    break;

                case 2:
                    showItem = hasObd;
                    break;

                case 3:
                    if (!hasObd || !needsObdCheck()) {
                        showItem = true;
                    }
                    break;
            }

            // In normal mode a shown item is displayed. In repair-only mode it is displayed only
            // when it has pending or sent maintenance.
            if ((showItem && !showRepairItems) ||
                    (showItem && hasPendingMaintenance())) {
                updateMaintenanceBadge();
                updateScreen2();
                buildItemView();
            } else {
                // A hidden item is accepted and its record deleted. moveToNextItem calls
                // refreshItem again, so a run of hidden items is skipped in one chain of calls.
                valueAccepted = true;
                moveToNextItem(true);
            }

        } else {
            valueAccepted = true;
            moveToNextItem(true);

            Logger.logWarning(TAG, "INVALID INSPECTION ITEM in updateScreen()");
            Toast.makeText(this, "INVALID INSPECTION ITEM -- MOVING TO NEXT ITEM", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Advances to the next item, optionally deleting the current record, and resets the per-item
     * state before rebuilding. With no next item it stores the vehicle and opens
     * ActivitySignature. Deletion passes the item id with its order minus one while items remain,
     * and the inspection row id with the maximum order on the last item.
     */
    private void moveToNextItem(boolean deleteCurrentRecord) {
        if (inspectionItem != null && inspection != null) {
            if (inspectionItem.getNext(inspection.getRowId()) != null) {
                if (deleteCurrentRecord) {
                    int order = inspectionItem.getInspectionOrder() - 1;
                    long inspectionId = inspectionItem.getId();

                    if (!InspectionItem.deleteItem(database, inspectionId, order)) {
                        Logger.logWarning(TAG, "UNABLE TO DELETE ITEM WHILE MOVING TO NEXT 1");
                    }
                }

                // While hasPtm is true and hasObd still false, the OBD record is looked up again
                // at each step, so later items can use OBD data once it appears.
                if (hasPtm && !hasObd) {
                    hasObd = ObdRecord.hasObd(database, inspection.getRowId());
                }

                // Reset before refreshItem so the next item starts unanswered and with no pending
                // capture.
                photoRequired = false;
                videoRequired = false;
                valueAccepted = false;
                enteredValue = "";

                refreshItem();
            } else {

                if (deleteCurrentRecord) {
                    int order = InspectionItem.getMaxOrder(inspection.getRowId());
                    long inspectionId = inspection.getRowId();

                    if (!InspectionItem.deleteItem(database, inspectionId, order)) {
                        Logger.logWarning(TAG, "UNABLE TO DELETE ITEM WHILE MOVING TO NEXT 2");
                    }
                }

                try {
                    // The vehicle is stored before leaving, which persists status changes such as
                    // the one set by markRepairRequired.
                    vehicle.store();

                    Intent i = new Intent(this, ActivitySignature.class);
                    i.putExtra("INSPECTION", inspection.getRowId());
                    startActivity(i);
                    // Passing 0, 0 disables the transition animation into the signature screen.
                    overridePendingTransition(0, 0);

                } catch (ActivityNotFoundException anfe) {
                    FirebaseCrashlytics.getInstance().recordException(anfe);
                    Logger.logFatal(TAG, anfe.getMessage());
                }
            }
        } else {
            Logger.logWarning(TAG, "InspectionItem and Inspection null in moveToNext()");
        }
    }

    /**
     * Stops a running timer and advances while keeping the current record. Without an accepted
     * value it only shows a toast and stays on the item.
     */
    private void finishItem() {
        if (valueAccepted) {
            if (timer != null && timer.isRunning()) {
                timer.stop();
            }

            moveToNextItem(false);

        } else {
            Toast.makeText(this, "Unable to move to next item", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Restores whether location updates were requested.
     */
    private void restoreGpsState(Bundle savedInstanceState) {
        // Restores gpsProvider's updates-enabled state, saved under the same key in
        // onSaveInstanceState. With no bundle, no provider or no key, nothing changes.
        if (savedInstanceState == null) return;

        if (gpsProvider != null && savedInstanceState.keySet().contains("location updates")) {
            gpsProvider.setLocationUpdatesEnabled(savedInstanceState.getBoolean("location updates"));
        }
    }

    /**
     * This method is used to restore data previously held when application state changes,
     * i.e. rotate screen
     *
     * @param state bundle that restores
     */
    private void restoreState2(Bundle state) {
        // Runs from onRestoreInstanceState after onCreate, whose restore branch only creates the
        // scanner. So this is where inspection, staff, vehicle, item and media file are reloaded
        // from the saved ids. It always ends by rebuilding the views and the item, even for a null
        // bundle.
        if (state != null) {
            try {
                // Missing keys yield -1, so the loads below are skipped rather than run with an
                // invalid id or order.
                long inspection_num = state.getLong("InspectionId", -1);
                int order = state.getInt("ItemOrder", -1);

                boolean ptm = state.getBoolean("HasPtm", false);
                boolean obd = state.getBoolean("HasObd", false);

                String mediaPath = state.getString("ImagePath", "");

                database = AppReve.getInstance2().getDatabase();

                if (inspection_num > 0) {
                    if (inspection == null) {
                        inspection = new Inspection(database);
                    }

                    if (inspection.loadInsp(inspection_num)) {
                        if (staff == null) {
                            staff = new Staff(database);
                        }
                        staff.loadById(inspection.getUserId());

                        if (vehicle == null) {
                            vehicle = new Vehicle(database);
                        }
                        vehicle.loadById(inspection.getVehicleId());

                        // Both default to false when absent, since onSaveInstanceState leaves them
                        // out when they were null.
                        hasPtm = ptm;
                        hasObd = obd;
                    } else {
                        Logger.logWarning(TAG, "UNABLE TO RESTORE INSPECTION FROM RESTORE STATE in restoreState()");
                    }
                }

                if (inspection_num > 0 && order > 0) {
                    if (inspectionItem == null) {
                        inspectionItem = new InspectionItem(database);
                    }

                    // The item is reloaded at its saved position only when ItemOrder is above 0.
                    inspectionItem.getItemAt(inspection_num, order);
                }

                if (!mediaPath.isEmpty()) {
                    mediaFile = new File(mediaPath);
                }

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG, e.getMessage());
            }
        }

        setupViews();
        refreshItem();
    }

    /**
     * Checks camera permission, then storage, then microphone for video. A missing one is
     * requested with code 2, 3 or 5 and the method returns; onRequestPermissionsResult calls it
     * again. isExtra marks a capture chosen from the toolbar: it skips the warning toast and lets
     * the camera screen be backed out of.
     */
    private void requestCapture(boolean isPhoto, boolean isExtra) {
        // First, check if permissions are in place
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.CAMERA}, 2);
            return;
        }

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
            return;
        }

        if (!isPhoto) {
            // ask for permission to access the microphone
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.RECORD_AUDIO}, 5);
                return;
            }
        }

        // The torch is switched off before a camera screen opens, and flashlightWasOn lets
        // onActivityResult turn it back on.
        flashlightWasOn = torchController.isTorchOn();
        if (flashlightWasOn) {
            torchController.turnOffIfOn();
        }

        Uri filePath = createMediaUri(isPhoto);
        // If no file could be made, the item is finished instead, which advances only when the
        // value was already accepted.
        if (filePath == null || filePath.getPath() == null || filePath.getPath().isEmpty()) {
            // unable to create the media file
            ToastHelper.showError("Unable to take capture media");
            finishItem();
            return;
        }

        if (isPhoto) {
            if (!isExtra) {
                ToastHelper.showWarning("An image of this item is required. Please take a picture.");
            }
            launchPictureCapture(filePath.getPath(), isExtra);
        } else {
            if (!isExtra) {
                ToastHelper.showWarning("A video of this item is required. Please take a video.");
            }
            launchVideoCapture(filePath.getPath(), isExtra);
        }
    }

    /**
     * Below Lollipop the Camera1 screen is used, otherwise the Camera2 screen with capture type 0.
     * The path goes under the VIDEO_FILE_PATH extra for photos too, and the result returns as
     * request 1.
     */
    private void launchPictureCapture(String path, boolean showBackButton) {
        Intent intent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            intent = new Intent(this, Camera1PictureActivity.class);
            intent.putExtra("VIDEO_FILE_PATH", path);
        } else {
            intent = new Intent(this, Camera2Activity.class);
            intent.putExtra("VIDEO_FILE_PATH", path);
            intent.putExtra("CAPTURE_TYPE", 0);
        }
        intent.putExtra("ALLOW_BACK_PRESS", showBackButton);
        intent.putExtra("INSPECTION", inspection.getRowId());
        startActivityForResult(intent, 1);
    }

    /**
     * Chooses the screen by API level: Camera1 video below Lollipop, Camera2 with capture type 1
     * below Marshmallow, CameraKTActivity from Marshmallow on. The result returns as request 4.
     */
    private void launchVideoCapture(String path, boolean showBackButton) {
        Intent intent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            intent = new Intent(this, Camera1VideoActivity.class);
            intent.putExtra("VIDEO_FILE_PATH", path);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            intent = new Intent(this, Camera2Activity.class);
            intent.putExtra("VIDEO_FILE_PATH", path);
            intent.putExtra("CAPTURE_TYPE", 1);
        } else {
            intent = new Intent(this, CameraKTActivity.class);
            intent.putExtra("VIDEO_FILE_PATH", path);
        }
        intent.putExtra("ALLOW_BACK_PRESS", showBackButton);
        intent.putExtra("INSPECTION", inspection.getRowId());
        startActivityForResult(intent, 4);
    }

    /**
     * This method is responsible for storing any media captured by the camera or barcode/qr code scanner.
     *
     * @param requestCode int representing the request code for the result.
     * @param resultCode  int representing the result code for the result.
     * @param intent      Intent of the data returned from the caller.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        // Dispatches on request code: 1 is a photo and 4 a video from the capture screens, 0 and 8
        // are scans, 11 is post-repair and 12 extra data. Any other code is handled as a capture
        // that produced nothing.
        super.onActivityResult(requestCode, resultCode, intent);

        try {
            // process media capture or attached recorded file
            if ((requestCode == 1 && resultCode == RESULT_OK) || requestCode == 4) {

                // Restores a torch that requestCapture switched off.
                if (flashlightWasOn) {
                    torchController.toggleFlashlight();
                }

                // The background thread was stopped in onPause while the camera was open, so it is
                // restarted before posting. The task receives the current mediaFile, location,
                // inspection id and item model as fixed values.
                boolean processPhoto = requestCode == 1;
                startBackgroundThread();
                if (!mBackgroundHandler.post(new MediaSaveTask(processPhoto, mediaFile, lastLocation, inspection.getRowId(), mItemState))) {
                    Logger.logWarning(TAG, "Unable to schedule background thread to process picture/video");
                }

                // A capture made before the answer was accepted, such as a toolbar extra, leaves
                // the item open. Otherwise the item finishes below.
                if (!valueAccepted) return;

            } else if (requestCode == 0 || requestCode == 8) {
                if (resultCode == RESULT_OK) {
                    // A scan fills the barcode field and is processed like typed input; a scan
                    // without RESULT_OK changes nothing.
                    String data = intent.getStringExtra("SCAN_RESULT");
                    EditText etValue = (EditText) itemView.findViewById(R.id.etValue);
                    etValue.setText(data);

                    enteredValue = (data != null) ? data.toString() : "";
                    processEnteredValue(mItemState.getDisplay().getDisplayDataTypeCode());
                }
                return;

            } else if (requestCode == 11
                    || requestCode == 12) {

                // Results from ActivityPostRepair (11) and ActivitySFQAExtra (12). A cancel clears
                // valueAccepted so the item cannot advance until it is answered again; any other
                // non-OK result just returns.
                if (resultCode != RESULT_OK) {
                    if (resultCode == RESULT_CANCELED) valueAccepted = false;
                    return;
                }

                Bundle extras = intent.getExtras();
                String data;

                if (extras != null) {
                    // Non-empty ITEM_OPTIONAL_DATA and NOTE extras are copied onto the item before
                    // it finishes.
                    data = extras.getString("ITEM_OPTIONAL_DATA", "");
                    if (data != null && data.length() > 0) {
                        inspectionItem.setExtra(data);
                    }
                    data = extras.getString("NOTE", "");
                    if (data != null && data.length() > 0) {
                        inspectionItem.setNote(data);
                    }
                }

            } else {
                // delete captured media if nothing was recorded
                if ((mediaFile != null) && (!mediaFile.delete())) {
                    Logger.logWarning(TAG + " ActivityInspection", "Unable to delete invalid media");
                }
                // Other requests, including a photo request without RESULT_OK, delete the file
                // createMediaUri made, and still finish the item when its value was accepted.
                if (!valueAccepted) return;
            }

            // Reached after a capture, or after the repair or extra screen returned OK. Advances
            // only when the value was accepted.
            finishItem();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logWarning(TAG, e.getMessage());
        }
    }

    /**
     * Chooses what follows an accepted value from the outcome and the item's note, photo and video
     * codes. A comment or extra screen comes first, otherwise a required photo, then video,
     * otherwise finishing or the post-repair screen. Example: outcome 3 with note code 4 and photo
     * code 5 opens the comment step, and onSubmit then asks for the photo because photoRequired
     * was already set here.
     */
    private void routeNextStep() {
        // determine any actions to take place
        int outcome = inspectionItem.getOutcome();
        int extraCode = mItemState.getNoteCode();
        int photoCode = mItemState.getPhotoCode();
        int videoCode = mItemState.getVideoCode();

        boolean showExtra = false;

        // Note code 2 always asks, 3 asks for outcome 2 or higher, and 4 only for outcome 3. Photo
        // and video codes 1, 4 and 5 follow the same always, 2-or-higher and only-3 pattern.
        if (!showRepairItems) {
            // only check for extra when performing inspection
            if (extraCode == 2
                    || (outcome >= 2 && extraCode == 3)
                    || (outcome == 3 && extraCode == 4)) {
                showExtra = true;
            }

            photoRequired = false;
            if (photoCode == 1
                    || (outcome >= 2 && photoCode == 4)
                    || (outcome == 3 && photoCode == 5)) {
                photoRequired = true;
            } else if (photoCode == 3) {
                // Code 3 asks at random, when randomBetween(1, 34) returns a multiple of three,
                // and only while mayPromptPhoto is still true. The video branch below does the
                // same with mayPromptVideo.
                int random_num = RandomUtil.randomBetween(1, 34);
                if (random_num % 3 == 0 && mayPromptPhoto) {
                    mayPromptPhoto = false;
                    photoRequired = true;
                }
            }

            videoRequired = false;
            if (videoCode == 1
                    || (outcome >= 2 && videoCode == 4)
                    || (outcome == 3 && videoCode == 5)) {
                videoRequired = true;
            } else if (videoCode == 3) {
                int rnd = RandomUtil.randomBetween(1, 34);
                if ((rnd % 3) == 0 && mayPromptVideo) {
                    mayPromptVideo = false;
                    videoRequired = true;
                }
            }

        } else if (!safeFleetRepair) {
            // In repair-only mode without the post-repair flag, every accepted item asks for a
            // note and a photo. With the flag set, both requirement flags stay as reset earlier
            // and the item goes to the repair screen.
            showExtra = true;

            photoRequired = true;
        }

        // who displays first
        if (showExtra) {
            // Reading the flag at EXTRA_FLAG_INDEX expects the item's flag list to have an entry
            // there.
            final InspectionFlag second = mItemState.getFlags().get(InspectionItem.EXTRA_FLAG_INDEX);
            // extra screen if the item's flag is set
            if (second != null && second.getFlagValue() == 1) {
                // ActivitySFQAExtra gets the current note, the replacement requirement and the
                // serial number, and returns as request 12. onActivityResult then copies any
                // returned data and note onto the item.
                Intent intent = new Intent(this, ActivitySFQAExtra.class);
                intent.putExtra("NOTE", inspectionItem.getNotes());
                intent.putExtra("REQUIRE_REPLACEMENT", mItemState.getRequireReplacement());
                intent.putExtra("SERIAL_NUMBER", mItemState.getSerialNumber());
                startActivityForResult(intent, 12);
            }

            // otherwise ask for a comment
            else {
                // Mandatory comment. onSubmit then continues with any required photo or video.
                showCommentDialog(false);
            }

        } else {
            if (photoRequired) {
                requestCapture(true, false);
            } else if (videoRequired) {
                requestCapture(false, false);
            } else {

                // determine if item is to be field serviced or not and if the repair is finished
                if (!safeFleetRepair) {
                    // not repair item - no further action needed
                    finishItem();
                } else {
                    // Service item
                    Intent intent = new Intent(this, ActivityPostRepair.class);
                    // The post-repair screen gets the note, repair type, warranty status and RMA
                    // number, and returns as request 11.
                    intent.putExtra("NOTE", inspectionItem.getNotes());
                    intent.putExtra("REPAIR TYPE", mItemState.getRepairType());
                    intent.putExtra("WARRANTY STATUS", mItemState.getWarrantyStatus());
                    intent.putExtra("RMA NUMBER", mItemState.getRmaNumber());
                    startActivityForResult(intent, 11);
                }
            }
        }
    }

    /**
     * Loads the given file if it exists, falling back to the bundled icon when loadLogo reports
     * failure. When the file is missing, it tries logo_icon_icon.png in the app's external files
     * directory, then the bundled icon.
     */
    private void updateLogo(File logoFile) {
        try {
            if (logoFile != null && logoFile.exists() && logoFile.isFile()) {
                if (loadLogo(logoFile.getAbsolutePath())) return;
                loadLogoResource(R.drawable.ic_transitcheck_logo_icon);
            } else {
                // check for a secondary logo file
                logoFile = new File(getExternalFilesDir(null),
                        "logo_icon_icon.png");
                if (logoFile.exists() && logoFile.isFile()) {
                    loadLogo(logoFile.getAbsolutePath());
                } else {
                    loadLogoResource(R.drawable.ic_transitcheck_logo_icon);
                }
            }

        } catch (SecurityException se) {
            FirebaseCrashlytics.getInstance().recordException(se);
            Logger.logFatal(TAG, se.getMessage());
        }
    }

    /**
     * Acts only when the item's flag at REPAIR_FLAG_INDEX has value 1. The status set here is
     * written when moveToNextItem stores the vehicle after the last item.
     */
    private void markRepairRequired() {
        try {
            final InspectionFlag first = mItemState.getFlags().get(InspectionItem.REPAIR_FLAG_INDEX);
            if (first != null && first.getFlagValue() == 1) {

                final Integer inactive = Vehicle.FLAG_CLEAR;

                vehicle.setTransitlockStatusCode(inactive);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
        }
    }

    /**
     * Same dialog as onDescriptionClick, reached from the INFO toolbar action in onItemClicked.
     */
    private void showItemDescription() {
        // mDescription dialog
        OptionDialog dialog = new OptionDialog
                (null, this, "INSPECTION ITEM DESCRIPTION", mItemState.getDescription(), -1);
        dialog.setHasButtons(false);
        dialog.show();
    }

    /**
     * Builds the internal directory that will store the images taken for the given inspection.
     *
     * @param isImage boolean representing whether or not the intent was an image-capture or video-capture intent.
     * @return Uri representing the uri of the file to be stored.
     */
    private Uri createMediaUri(boolean isImage) {
        // Check if external directory exists and can write to it
        File dir = new File(getExternalFilesDir(null), inspection.getRowId().toString());
        // Media go in a folder named after the inspection row id under the app's external files
        // directory. If the folder cannot be made, null is returned, which requestCapture treats
        // as no file.
        if (!dir.exists() && !dir.mkdirs()) return (Uri) null;

        // Build the photo file path
        String ext = isImage ? ".jpg" : ".mp4";
        long time = System.currentTimeMillis();
        // Named by the current time in milliseconds plus .jpg or .mp4, for example <millis>.jpg.
        // The field is overwritten, so onActivityResult always works on the newest file.
        mediaFile = new File(dir, time + ext);

        if (!mediaFile.exists()) {
            try {
                if (!mediaFile.createNewFile()) {
                    Logger.logWarning(TAG, "Unable to create new file for image");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A failed createNewFile is only logged, so a Uri is still returned for a path that may
        // not exist yet.
        Uri uri = Uri.fromFile(mediaFile);
        return uri;
    }

    /**
     * Loads the OBD record for this inspection. Item type 2 checks the primary exception count and
     * type 3 the secondary one, returning true when it is above zero. No record or another type
     * returns false, so refreshItem shows display code 3 items in those cases.
     */
    private boolean needsObdCheck() {

        ObdRecord ptm = new ObdRecord(database);

        if (ptm.loadRow(inspection.getRowId())) {
            switch (mItemState.getDisplay().getItemTypeCode()) {
                case 2:
                    return ptm.getPrimaryExceptionCount().intValue() > 0 ? true : false;

                case 3:
                    return ptm.getSecondaryExceptionCount().intValue() > 0 ? true : false;

                default:
                    return false;
            }
        }

        return false;
    }

    /**
     * Uses the given view's window token, else the focused view's, else a new unattached view's,
     * so callers may pass null.
     */
    private void hideKeyboard2(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view == null) {
            view = getCurrentFocus();
            if (view == null) {
                view = new View(this);
            }
        }
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            Logger.logError(TAG, "Unable to get input method manager in hideKeyboard()");
        }
    }

    /**
     * Accepts a reading between the last reading and the expected high without confirmation.
     * Otherwise the first entry goes into a DualSlotTracker, the user must enter again, and the
     * second entry is accepted when slotsMatch reports true. Example: last 1000, expected high
     * 1500, entry 2000 is rejected with a re-enter message; 2000 is then recorded and accepted if
     * it matches. Any exception, such as non-numeric text, returns false.
     */
    private boolean validateOdometer() {
        boolean valid = false;
        try {
            final Integer offeredOdo = Integer.valueOf(enteredValue);
            final Integer lastOdo = vehicle.getLastOdoReading();
            final Integer expectedHighOdo = vehicle.getExpectedHighOdo();
            if (odometerVerifier == null
                    && offeredOdo >= lastOdo
                    && offeredOdo <= expectedHighOdo) {
                valid = true;
            } else {
                String dialogMsg;
                // A verifier already existing here means this is the confirmation attempt, even if
                // the new value would pass the range test.
                if (odometerVerifier == null) {
                    // save the first value to look for a repeat
                    AnalyticsEvents.logInspectionEvent("odo_needs_to_be_verified");
                    odometerVerifier = new DualSlotTracker(offeredOdo);
                    dialogMsg = "Unexpected odometer value. Please re-enter.";
                } else {
                    // this is the second attempt so see if they match
                    odometerVerifier.record(offeredOdo);
                    valid = odometerVerifier.slotsMatch();
                    dialogMsg = "Please re-enter to confirm.";
                }

                if (!valid) {
                    // since the array requires two values,
                    // we'll always need to confirm the 1st try via a message
                    EditText et = (EditText) findViewById(R.id.etValue);
                    // The field is cleared so the repeat entry is typed fresh.
                    if (et != null) {
                        et.setText("");
                    }
                    OptionDialog dialog = new OptionDialog
                            (null, this, "Odometer Entry", dialogMsg, -1);
                    dialog.setHasButtons(false);
                    dialog.show();
                } else {
                    // ready for reuse
                    odometerVerifier = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return valid;
    }

    /**
     * OK on the comment dialog. The note is stored with each whitespace character turned into a
     * space, so a line break in "worn" newline "tire" becomes "worn tire". Then a pending photo
     * starts, else a video, else the item finishes if accepted. An optional comment added before
     * answering only saves the note.
     */
    @Override
    public void onSubmit(String inputValue) {
        if (inspectionItem != null) {
            inspectionItem.setNote(inputValue.replaceAll("\\s", " "));
            if (photoRequired) {
                requestCapture(true, false);
            } else if (videoRequired) {
                requestCapture(false, false);
            } else if (valueAccepted) {
                finishItem();
            }
        } else {
            Logger.logWarning(TAG, "InspectionItem is null in onNoteOKSelect()");
        }
    }

    /**
     * Before the value is accepted this only hides the keyboard, so the answer can still be
     * edited. After acceptance it saves the note as onSubmit does and finishes with no capture.
     */
    @Override
    public void onConfirm(String inputValue, View view) {
        // only save the note if the entered value was already accepted
        if (inspectionItem != null) {
            // check if cancel selected hide keyboard, allow edit value to change
            if (!valueAccepted) {
                hideKeyboard2(view);
            } else {
                inspectionItem.setNote(inputValue.replaceAll("\\s", " "));
                finishItem();
            }
        } else {
            Logger.logWarning(TAG, "InspectionItem is null in onNoteCancelSelect()");
        }
    }

    @Override
    public void onCancelled(Integer code) {
        switch (code) {
            case 6:
                // go back one item
                if (timer != null) timer.stop();

                if (inspection != null && inspectionItem != null) {
                    // The loop body is empty: each condition call asks getItemAt for the order i
                    // steps before the current one and stops at the first non-null result.
                    // refreshItem then rebuilds the screen from inspectionItem.
                    for (int i = 1; this.inspectionItem.getItemAt(inspection.getRowId(),
                            this.inspectionItem.getInspectionOrder() - i) == null; ++i) {
                    }

                    AnalyticsEvents.logInspectionEvent("back_one_item");
                    refreshItem();
                } else {
                    Logger.logWarning(TAG, "InspectionItem and Inspection null in onCancelSelect()");
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onConfirmed(Integer code) {
        switch (code) {
            case 4:
                requestCapture(true, false);
                break;

            case 6:
            case 7:
                // cancel the pending inspection-started worker
                InspectionStartedScheduler.companion.cancelWork(this, "Notify Inspection Started Worker");

                // Ending from either swipe dialog first cancels the inspection-started worker by
                // its unique name. It then marks the inspection complete with an end time,
                // switches the torch off and drops the light sensor so onLightLevel stops
                // switching it.
                AnalyticsEvents.logInspectionEvent("inspection_ended");
                Logger.logInfo(TAG + " END INSPECTION", "USER MANUALLY ENDED INSPECTION VIA SWIPE BUTTON | INSP ID: "
                        + inspection.getTemplateId() + " VEH ID: " + vehicle.getVehicleId() + " STAFF LOGIN: " + staff.getLogin());

                inspection.setStateAndUpdateEndTime(Inspection.STATE_COMPLETE);

                String syncromatics = PrefsStore.getString("SYNCROMATICS", "");

                torchController.turnOffIfOn();

                lightSensor = null;

                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                }

                // With no stored preference value, the staff menu opens for the inspection's user
                // with the stack above it cleared. Otherwise the value is removed and a FINISH
                // broadcast is sent instead.
                if (syncromatics.isEmpty()) {

                    Intent i = new Intent(this, ActivityStaffMenu.class);
                    i.putExtra("USER", inspection.getUserId());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);

                } else {
                    PrefsStore.remove("SYNCROMATICS");

                    Intent intent = new Intent("com.mivolix.android.transitcheck.FINISH");
                    this.sendBroadcast(intent);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Toolbar actions, each with an analytics event. FLASHLIGHT unregisters and drops the light
     * sensor, so the torch stays under manual control for the rest of this activity.
     */
    @Override
    public void onItemClicked(String title) {
        switch (title) {
            case "FLASHLIGHT":
                AnalyticsEvents.logInspectionEvent("flash_light");
                if (lightSensor != null) {
                    getListenerRegistry().unregister(lightSensor);
                    lightSensor = null;
                }
                torchController.toggleFlashlight();
                break;

            case "TAKE PICTURE":
                AnalyticsEvents.logInspectionEvent("take_picture");
                requestCapture(true, true);
                break;

            case "TAKE VIDEO":
                AnalyticsEvents.logInspectionEvent("take_video");
                requestCapture(false, true);
                break;

            case "ADD COMMENT":
                AnalyticsEvents.logInspectionEvent("comment");
                showCommentDialog(true);
                break;

            case "TIMER":
                AnalyticsEvents.logInspectionEvent("timer");
                // TIMER only starts the timer; finishItem stops it when the item advances, and
                // going back one item also stops it.
                if (timer != null) {
                    timer.start();
                }
                break;

            case "INFO":
                AnalyticsEvents.logInspectionEvent("item_info");
                showItemDescription();
                break;

            default:
                Toast.makeText(this, "INVALID MENU ITEM SELECTED", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Same actions as onItemClicked but without analytics and without INFO, which falls to the
     * invalid-item toast here.
     */
    @Override
    public void handle(String title) {
        switch (title) {
            case "FLASHLIGHT":
                if (lightSensor != null) {
                    getListenerRegistry().unregister(lightSensor);
                    lightSensor = null;
                }
                torchController.toggleFlashlight();
                break;

            case "TAKE PICTURE":
                requestCapture(true, true);
                break;

            case "TAKE VIDEO":
                requestCapture(false, true);
                break;

            case "ADD COMMENT":
                showCommentDialog(true);
                break;

            case "TIMER":
                if (timer != null) {
                    timer.start();
                }
                break;

            default:
                Toast.makeText(this, "INVALID MENU ITEM SELECTED", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Item views built by InspectionViewFactory report their value and data type here, bypassing
     * InputValidator.readInputValue.
     */
    @Override
    public void onValueSelected(View v, String value, int inputType) {
        hideKeyboard2(v); //we can hide the keyboard, and then we can process the value.
        enteredValue = value;
        processEnteredValue(inputType);
    }

    /********************************************************
     * LocationListener methods
     ********************************************************/
    @Override
    public void onLocationChanged(Location location) {
        // set for reading after processing
        if (gpsProvider == null) {
            // Platform fixes update lastLocation only when there is no gpsProvider; with one,
            // onLocationUpdate supplies it. This callback still starts the worker and records the
            // timestamps.
            lastLocation = location;
        }

        // start a worker to report location
        if (!locationRequested) {
            startLocationWorker(location);
        }

        // Record time stamp from fused location provider
        if (!timestampRecorded && location != null) {
            // The fix's GPS time and a tablet time are stored once. The tablet time is the device
            // clock minus the offset returned by DateUtils.getTimeZoneOffset.
            final long tabletOffsetMillis = System.currentTimeMillis();
            inspection.setGpsTimestamp(location.getTime());

            final long localClockTimestamp = tabletOffsetMillis
                    - DateUtils.getTimeZoneOffset(location, tabletOffsetMillis);
            inspection.setTabletTimestamp(localClockTimestamp);
            timestampRecorded = true;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // no need to implement
    }

    @Override
    public void onProviderDisabled(String provider) {
        // no need to implement
    }

    @Override
    public void onProviderEnabled(String provider) {
        // no need to implement
    }

    /**
     * gpsProvider fixes always replace lastLocation and may start the worker. They never set the
     * inspection timestamps, which come only from the platform listener.
     */
    @Override
    public void onLocationUpdate(Location location) {
        lastLocation = location;
        if (!locationRequested) {
            startLocationWorker(location);
        }
    }

    /**
     * Stops the scanner, then inflates the layout again and rebuilds views and the current item,
     * because setContentView discards the earlier views. An undefined orientation skips the
     * rebuild but is still stored.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            if (barcodeScanner != null) {
                barcodeScanner.stopScanning();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
        }

        // Will determine views based on the screen orientation (landscape or portrait)
        // to present views based on the screen's dimensions
        orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT
                || orientation == Configuration.ORIENTATION_LANDSCAPE) {

            setContentView(R.layout.activity_base_test);
            setupViews();
            refreshItem();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set up the exception handler to capture crashes
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            // The handler is replaced only when the current default is not already a CrashHandler,
            // so a repeat creation leaves an installed one as it is.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        }

        // initialize the base activity's supporting elements
        setupToolbar(false);

        // Read before the restore check, so fresh and recreated activities both keep the
        // repair-mode flags.
        showRepairItems = getIntent().getBooleanExtra("SHOW_REPAIR_ITEMS", false);
        safeFleetRepair = getIntent().getBooleanExtra("SAFE_FLEET_REPAIR", false);

        // only re-parse the remaining extras if not to restore anything
        if (savedInstanceState == null) {
            Intent received = getIntent();
            // A fresh start loads everything from the INSPECTION extra. An id of 0 or below leaves
            // every model null and builds no views.
            long inspection_id = received.getLongExtra("INSPECTION", -1);

            if (inspection_id > 0) {
                database = AppReve.getInstance2().getDatabase();

                staff = new Staff(database);
                vehicle = new Vehicle(database);
                inspection = new Inspection(database);

                try {
                    inspectionItem = new InspectionItem(database);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Logger.logFatal(TAG, e.getMessage());
                }

                try {
                    FrameLayout vg = (FrameLayout) findViewById(R.id.activity_content);
                    barcodeScanner = new BarcodeScanner(this, this, vg);

                    if (!inspection.loadInsp(inspection_id)) {
                        Logger.logWarning(TAG, "Unable to load inspection in onCreate() with id: " + inspection_id);
                    } else {
                        // grab template version
                        final TemplateStore store = new TemplateStore(database);
                        store.loadTemplate(inspection.getTemplateId());
                        // The template version is stamped onto the inspection when it starts.
                        inspection.setTemplateVersionNumber(store.getVersion());
                    }

                    if (!staff.loadById(inspection.getUserId())) {
                        Logger.logWarning(TAG, "Unable to load user in onCreate() with id: " + inspection.getUserId());
                    }

                    if (!vehicle.loadById(inspection.getVehicleId())) {
                        Logger.logWarning(TAG, "Unable to load vehicle in onCreate() with id: " + inspection.getVehicleId());
                    }

                    // Repair-only mode is recorded on the inspection itself as well as in the
                    // field.
                    if (showRepairItems) {
                        inspection.setShowRepairItemsOnly(1);
                    }

                    // snap a driver signature picture
                    SignaturePhotoUtils.takeSignaturePicture(this, staff, inspection, 1);

                    // Views need the inspection, staff and vehicle loaded above. itemView is still
                    // null here, so no scanner overlay is attached yet.
                    setupViews();

                    // get any staff flags
                    hasRandomItem = StaffFlags.hasFlag(database, staff.getId(), "RANDITEM");

                    // get module information
                    String[] ptm = VehicleModule.getMacAddresses(database, vehicle.getVehicleId(), 1);
                    // hasPtm is true when the vehicle module query returns at least one address.
                    // hasObd is true when an OBD record exists for the inspection.
                    hasPtm = (ptm != null && ptm.length > 0) ? true : false;
                    hasObd = ObdRecord.hasObd(database, inspection.getRowId());

                    if (inspectionItem != null) {
                        // refreshItem builds the screen only when getFirstItem returns an item;
                        // otherwise the screen stays without one.
                        org.json.JSONObject first = inspectionItem.getFirstItem(inspection_id);
                        if (first != null) {
                            refreshItem();
                        } else {
                            Logger.logWarning(TAG, "First inspection item is null in onCreate()");
                        }
                    } else {
                        Logger.logWarning(TAG, "InspectionItem is null in onCreate()");
                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Logger.logFatal(TAG, e.getMessage());
                }
            }
        } else {
            try {
                // On recreation only the scanner is made here. The models are reloaded later by
                // restoreState2, called from onRestoreInstanceState.
                barcodeScanner = new BarcodeScanner(this, this, (FrameLayout) findViewById(R.id.activity_content));
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG, e.getMessage());
            }
        }

        // set up the callback for receiving geolocation information
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // gpsProvider is used only when Google Play services report SUCCESS. Otherwise
        // lastLocation depends on the platform listener started in onResume.
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result == ConnectionResult.SUCCESS) {
            gpsProvider = new FusedGPSForActivity(this, this);
            getListenerRegistry().register(gpsProvider);
            restoreGpsState(savedInstanceState);
        }

        // On recreation inspection is still null here, so startLocationWorker creates the report
        // later.
        if (inspection != null) mLocWorker = new LocationReport(inspection);

        // The light sensor, timer and gpsProvider are registered with the base class registry,
        // which onItemClicked and handle also use to unregister the sensor.
        lightSensor = new LightSensor(this, this);
        getListenerRegistry().register(lightSensor);

        AppReve.getInstance2().getMessageForwarder().setListener(this);

        timer = new InspectionTimer(this);
        getListenerRegistry().register(timer);

        itemValidator = new InputValidator();

        // Starting orientation for onKeyboardShown, until onConfigurationChanged updates it.
        orientation = getResources().getConfiguration().orientation;

        //noinspection ConstantConditions
        new KeyboardVisibilityListener(findViewById(android.R.id.content), this);

        //  Start the Service
        startService(new Intent(getBaseContext(), OnClearFromRecentService.class));
    }

    /**
     * Returns true without inflating a menu; toolbar actions arrive through onItemClicked and
     * handle instead.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /********************************************************
     * Activity Life cycle methods
     ********************************************************/

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the scanner, stops platform location updates and waits for queued media saving.
        // This also runs whenever a camera or other screen comes to the front.
        try {
            if (barcodeScanner != null) {
                barcodeScanner.closeScanner();
            }

            stopGpsUpdates();
            stopBackgroundThread();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 2 and 3 resume with a photo unless only a video is required, and code 5 resumes
        // with a video. The resumed capture always passes isExtra false.
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestCapture(photoRequired || !videoRequired, false);
                } else {
                    Toast.makeText(this, "Camera permission denied to take photo", Toast.LENGTH_SHORT).show();
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestCapture(photoRequired || !videoRequired, false);
                } else {
                    Toast.makeText(this, "Permission denied for photo storage", Toast.LENGTH_SHORT).show();
                }
                break;

            case 5:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestCapture(false, false);
                } else {
                    Toast.makeText(this, "Permission denied for recording audio", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onCreate and only on recreation. restoreState2 rebuilds the inspection models
        // and the screen.
        restoreState2(savedInstanceState);
    }

    // called when Activity comes back to focus
    @Override
    protected void onResume() {
        super.onResume();

        // Mirrors onPause: resumes the scanner, restarts platform updates and the media thread,
        // and turns the flashlight back on when the torch state says it is on.
        try {
            if (barcodeScanner != null) {
                barcodeScanner.resumeBarCodeListener();
            }

            startGpsUpdates();
            startBackgroundThread();

            if (torchController.isTorchOn()) {
                torchController.turnOnFlashlight();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (gpsProvider != null) {
            outState.putBoolean("location updates", gpsProvider.getLocationUpdatesEnabled());
        }

        // Saves only ids, flags and the media path; restoreState2 reloads the models from the
        // database under the same keys. Nothing about the inspection is saved when either model is
        // null.
        if (inspection != null && inspectionItem != null) {

            Logger.logDebug(TAG, "Inspection: " + inspection.getRowId().toString());

            outState.putLong("InspectionId", inspection.getRowId());
            outState.putInt("ItemOrder", inspectionItem.getInspectionOrder());

            if (hasPtm != null) {
                outState.putBoolean("HasPtm", hasPtm);
            } else {
                Logger.logError(TAG, "mHasPtm is null in onSaveInstanceState()");
            }

            if (hasObd != null) {
                outState.putBoolean("HasObd", hasObd);
            } else {
                Logger.logError(TAG, "mHasObd is null in onSaveInstanceState()");
            }

            if (mediaFile != null) {
                outState.putString("ImagePath", mediaFile.getAbsolutePath());
            } else {
                Logger.logError(TAG, "mMedia is null in onSaveInstanceState()");
            }
        } else {
            Logger.logWarning(TAG, "InspectionItem and Inspection is null in onSaveInstanceState()");
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Timer ticks are shown through the base class time text.
     */
    @Override
    public void onTimeUpdate(String time) {
        updateTimeText(time);
    }

    /**
     * Automatic torch. Below 10 lux it switches the torch on if off and restarts the sensor
     * warm-up. At 10 lux or more it switches the torch off only when it is on and isReady reports
     * true. Example: 4 lux with the torch off turns it on, and a later 50 lux reading turns it off
     * once ready. With lightSensor null, after manual torch use or ending, readings are ignored.
     */
    @Override
    public void onLightLevel(float lux) {
        if (lightSensor != null) {
            if (lux < 10.0f) {
                // turn on the flashlight if not on
                if (!torchController.isTorchOn()) {
                    torchController.toggleFlashlight();
                    lightSensor.restartWarmUp();
                }
            } else if (torchController.isTorchOn() && lightSensor.isReady()) {
                // turn off the flashlight if on
                torchController.toggleFlashlight();
            }
        }
    }

    @Override
    public void onScanResult(String data) {
        // Scanner SDK / vendor scanner results; "" (cancelled, timed out) leaves the field as it is.
        if (!data.isEmpty()) {
            ((EditText) itemView.findViewById(R.id.etValue)).setText(data);
            // A scanned value goes through the same validation as typed input, using the current
            // item's data type.
            enteredValue = data;
            processEnteredValue(mItemState.getDisplay().getDisplayDataTypeCode());
        }
    }

    /**
     * Hides the next-step button while the keyboard is up, and in landscape also the time and
     * location row. onKeyboardHidden shows both again.
     */
    @Override
    public void onKeyboardShown() {
        Button nextStepButton = (Button) findViewById(R.id.bNextStep);
        LinearLayout timeLocContainer = (LinearLayout) findViewById(R.id.ll_tv_test_location);
        if (nextStepButton != null && timeLocContainer != null) {
            nextStepButton.setVisibility(View.GONE);
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                timeLocContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onKeyboardHidden() {
        Button nextStepButton = (Button) findViewById(R.id.bNextStep);
        LinearLayout timeLocContainer = (LinearLayout) findViewById(R.id.ll_tv_test_location);
        if (nextStepButton != null && timeLocContainer != null) {
            nextStepButton.setVisibility(View.VISIBLE);
            timeLocContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the background handler with values fixed when posted, so a later capture that
     * replaces the activity's mediaFile does not change what this run saves. Photos get the
     * location written into EXIF, compressImage and scaleImage make a _compressed.jpg copy, and
     * that copy's path is recorded. Videos record their own path, and a null or missing file
     * records nothing.
     */
    private static class MediaSaveTask implements Runnable {
        private final File mediaFile;
        private final boolean isPhoto;
        private final SQLiteDatabase database;
        private final com.mivolix.android.transitcheck.model.InspectionItem itemState;
        private final Location location;
        private final Long inspectionId;

        MediaSaveTask(boolean isPhoto, File file, Location location, Long id, com.mivolix.android.transitcheck.model.InspectionItem state) {
            this.mediaFile = file;
            this.isPhoto = isPhoto;
            database = AppReve.getInstance2().getDatabase();
            this.location = location;
            this.inspectionId = id;
            this.itemState = state;
        }

        @Override
        public void run() {
            if (mediaFile != null && mediaFile.exists()) {
                if (isPhoto) {
                    // record the location
                    ExifGpsWriter.writeLocationToExif(mediaFile.getAbsolutePath(), location);

                    //compress the image
                    ImageScaler.compressImage(mediaFile.getAbsolutePath());
                    // The scaled copy is named by replacing .jpg in the path with _compressed.jpg,
                    // so <millis>.jpg becomes <millis>_compressed.jpg. The row stored below uses
                    // the same replacement, so both paths agree.
                    ImageScaler.scaleImage(new File(mediaFile.getAbsolutePath()),
                            new File(mediaFile.getAbsolutePath().replace(".jpg", "_compressed.jpg")), null);

                } else {
                    // record media
                    ImageRow imageRow = new ImageRow(database);
                    imageRow.setId(inspectionId);
                    imageRow.setItemCode(itemState.getItemId());
                    imageRow.setItemLocationCode(Long.valueOf(itemState.getLocationId()));
                    imageRow.setPath(mediaFile.getAbsolutePath());

                    if (!imageRow.storeRow()) {
                        Logger.logWarning(TAG, "Unable to store imageRow for item" +
                                itemState.getItemId() + " in onActivityResult()");
                    }
                }

                // For a photo only the compressed copy gets a row; the original file is not
                // recorded.
                if (isPhoto) { // record media local
                    final ImageRow imageRow = new ImageRow(database);
                    imageRow.setId(inspectionId);
                    imageRow.setItemCode(itemState.getItemId());
                    imageRow.setItemLocationCode(Long.valueOf(itemState.getLocationId()));
                    imageRow.setPath(mediaFile.getAbsolutePath().replace(".jpg", "_compressed.jpg"));

                    if (!imageRow.storeRow()) {
                        Logger.logWarning(TAG, "Unable to store imageRow2 for item" +
                                itemState.getItemId() + " in onActivityResult()");
                    }
                }
            }
        }
    }
}
