/*
 * Initializes the device from a PIN and opens the main screen once staff, vehicles and templates
 * are loaded. onInitClick starts either the full entity init or only the missing loads, and counts
 * the events it expects in pendingCount. The EventBus handlers decrement that count and record
 * each result in ConfigStore flags. checkInitState opens ActivityMain when every flag is set and
 * nothing is pending, and on Android M and later it requires granted permissions first; otherwise
 * it returns to the PIN form once nothing is pending. onResume registers for events, can start
 * init from launch extras, and requests permissions.
 */
package com.mivolix.android.transitcheck.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.tasks.EntityInitTask;
import com.mivolix.android.transitcheck.tasks.UpdateStaffTask;
import com.mivolix.android.transitcheck.tasks.UpdateVehiclesTask;
import com.mivolix.android.transitcheck.tasks.TemplateUpdateTask;
import com.mivolix.android.transitcheck.tokens.TokenPair;
import com.mivolix.android.transitcheck.services.TaskFactory;
import com.mivolix.core.ui.ToastHelper;
import com.mivolix.core.ui.e.OptionDialog;

import app.database.ConfigStore;
import app.scheduler.TaskScheduler;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityInit extends Activity implements OptionDialog.OptionListener {
    private static final String TAG = ActivityInit.class.getSimpleName();

    /**
     * The application's task scheduler; every load here is queued through it in TRANSIT_CHECK
     * mode.
     */
    private TaskScheduler messageBus;
    /**
     * Optional EASY_* launch extras, read in onResume and forwarded to ActivityMain only when all
     * three are non-empty.
     */
    private String easyUser, easyPin, easyVin;

    /**
     * Holds the setup, staff, vehicles, templates and permissions flags that checkInitState tests.
     */
    private ConfigStore initState;

    private ProgressBar progressBar = null;

    private EditText pinInput;

    private ImageView logo;
    private Button startButton;
    private LinearLayout progressLayout, initLayout;
    private TextView statusText;

    /**
     * Gets one line per load type the first time that load reports progress.
     */
    private String log = null;

    /**
     * The permission is added only when it is not already granted, so the list ends up holding
     * just the missing ones.
     */
    private void addIfPermissionMissing(List<String> permissions, String manifestPermission) {
        if (ContextCompat.checkSelfPermission(AppReve.getInstance().getApplicationContext(), manifestPermission)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(manifestPermission);
        }
    }

    /**
     * Completion or error events still expected. Zero means no load is in flight, which both
     * opening the main screen and returning to the form require.
     */
    private int pendingCount = 0;
    /**
     * Each flag starts true and is cleared on the first progress event of its load, so the status
     * text is set once per load for each activity instance.
     */
    private boolean staffLoading = true, vehiclesLoading = true, templatesLoading = true;

    private void checkInitState() {

        boolean setupComplete = initState.getSetupComplete();
        boolean staff = initState.getStaff();
        boolean vehicles = initState.getVehicles();
        boolean templates = initState.getTemplates();
        boolean permissions = initState.getPermissions();

        // All four flags must be true and no event pending. For example, after INIT_COMPLETE plus
        // the staff and vehicles completions, pendingCount is 1 and the templates flag is still
        // false, so only the else branch runs, and it waits.
        if (setupComplete && staff && vehicles && templates && pendingCount == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On M and later the permissions flag gates the launch; when the flag is false,
                // permissions are requested and the PIN form is shown again.
                if (permissions) {
                    Bundle startReason = new Bundle();
                    startReason.putInt("START_REASON", 0);

                    // Queues the tasks created for ids 27 and 99, with the second carrying
                    // START_REASON 0, before leaving for ActivityMain.
                    messageBus.scheduleImmediate(TaskFactory
                            .createTask(27, new Bundle()), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
                    messageBus.scheduleImmediate(TaskFactory.createTask(99, startReason), TaskScheduler.ScheduleMode.TRANSIT_CHECK);

                    initState.setPermissions(true);
                    openMain();
                } else {
                    requestRequiredPermissions();
                    showProgress(false);
                }
            } else {
                // Below M, permissions are granted at install time, so the flag is set without
                // asking.
                Bundle startReason = new Bundle();
                startReason.putInt("START_REASON", 0);

                messageBus.scheduleImmediate(TaskFactory
                        .createTask(27, new Bundle()), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
                messageBus.scheduleImmediate(TaskFactory.createTask(99, startReason), TaskScheduler.ScheduleMode.TRANSIT_CHECK);

                initState.setPermissions(true);
                openMain();
            }
        } else {
            // Something is still incomplete. The form comes back only when no load is pending;
            // otherwise the remaining events decide what happens.
            if (pendingCount == 0) {
                showInitForm();
            }
        }
    }

    private void requestRequiredPermissions() {
        List<String> requiredPermissions = new ArrayList<String>();

        addIfPermissionMissing(requiredPermissions, Manifest.permission.ACCESS_NETWORK_STATE);
        addIfPermissionMissing(requiredPermissions, Manifest.permission.ACCESS_WIFI_STATE);
        addIfPermissionMissing(requiredPermissions, Manifest.permission.INTERNET);
        addIfPermissionMissing(requiredPermissions, Manifest.permission.ACCESS_FINE_LOCATION);
        addIfPermissionMissing(requiredPermissions, Manifest.permission.BLUETOOTH);
        addIfPermissionMissing(requiredPermissions, Manifest.permission.BLUETOOTH_ADMIN);
        addIfPermissionMissing(requiredPermissions, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addIfPermissionMissing(requiredPermissions, Manifest.permission.READ_PHONE_STATE);
        addIfPermissionMissing(requiredPermissions, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        addIfPermissionMissing(requiredPermissions, Manifest.permission.CAMERA);
        addIfPermissionMissing(requiredPermissions, Manifest.permission.RECORD_AUDIO);
        addIfPermissionMissing(requiredPermissions, Manifest.permission.NFC);

        // requestPermissions exists only from M onward, which is why every caller checks the SDK
        // level first.
        try {
            if (requiredPermissions.size() > 0) {
                requestPermissions(requiredPermissions.toArray(new String[0]), 999);
            } else {
                initState.setPermissions(true);
                checkInitState();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
        }
    }

    /**
     * true hides the form and logo and shows the progress layout; false does the reverse.
     */
    private void showProgress(boolean show) {
        if (show) {

            progressLayout.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.GONE);
            pinInput.setVisibility(View.GONE);
            logo.setVisibility(View.GONE);

            if (initLayout != null)
                initLayout.setVisibility(View.GONE);
        } else {// normal view state
            startButton.setVisibility(View.VISIBLE);
            pinInput.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            logo.setVisibility(View.VISIBLE);

            if (initLayout != null)
                initLayout.setVisibility(View.VISIBLE);
        }
    }

    private void bindViews() {
        progressLayout = (LinearLayout) findViewById(R.id.ll_init_progress);
        statusText = (TextView) findViewById(R.id.tv_init_text);
        startButton = (Button) findViewById(R.id.bStart);
        initLayout = (LinearLayout) findViewById(R.id.ll_init_view);
        progressBar = ((ProgressBar) this.findViewById(R.id.ev_pb_init));
        pinInput = (EditText) findViewById(R.id.etInit);
        logo = (ImageView) findViewById(R.id.ivLogo);
    }

    private void openMain() {
        Intent intent = new Intent(this, ActivityMain.class);
        // Easy-login extras are forwarded only as a full set; if any of the three is null or
        // empty, ActivityMain receives none of them.
        if (easyUser != null && !easyUser.isEmpty() &&
                easyPin != null && !easyPin.isEmpty() &&
                easyVin != null && !easyVin.isEmpty()) {
            intent.putExtra("EASY_USER", easyUser);
            intent.putExtra("EASY_PIN", easyPin);
            intent.putExtra("EASY_VIN", easyVin);
            intent.putExtra("EASY_INIT", "easyInit");
        }
        // CLEAR_TOP with NEW_TASK, followed by finish, keeps this screen out of the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    // returns to the PIN form once no load is pending
    private void showInitForm() {
        if (pendingCount == 0) {
            showProgress(false);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onConfirmed(Integer objectValue) {
        // 2 is the value the permission-denial dialog is built with, so confirming that dialog
        // re-runs the check, which asks for permissions again when everything else is complete.
        if (objectValue == 2) {
            checkInitState();
        }
    }

    @Override
    public void onCancelled(Integer objectValue) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_init);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.black));
        }
        bindViews();
        log = "";
        // Must run before any click or resume handling, since those paths use messageBus and
        // initState.
        messageBus = AppReve.getInstance().getAppSession();
        initState = new ConfigStore();
    }

    public void onInitClick(View view) {
        String devicePin = pinInput.getText().toString().trim();
        // An empty or whitespace-only PIN stops here with an error shown on the field.
        if (devicePin.isEmpty()) {
            pinInput.requestFocus();
            pinInput.setError("PIN is required to Init device");
            return;
        }

        showProgress(true);
        progressBar.setIndeterminate(true);
        progressBar.animate();
        statusText.setText(getString(R.string.initializing_device));

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Reset so a count from an earlier attempt does not carry over; each branch below sets the
        // count it waits for.
        pendingCount = 0;
        boolean staffLoaded = initState.getStaff();
        boolean vehicleLoaded = initState.getVehicles();
        boolean templateLoaded = initState.getTemplates();
        boolean permissionsProvided = initState.getPermissions();

        // Full setup: a count of 4 matches one decrement from INIT_COMPLETE plus one each from the
        // staff, vehicles and templates handlers.
        if (!initState.getSetupComplete()) {
            pendingCount = 4;
            EntityInitTask initTask = new EntityInitTask(devicePin);
            initTask.start();
        } else {
            // Everything is loaded, so only permissions can remain; when they are already flagged,
            // nothing further starts here.
            if (vehicleLoaded && staffLoaded && templateLoaded) {
                if (!permissionsProvided) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestRequiredPermissions();
                        return;
                    } else {
                        initState.setPermissions(true);
                        checkInitState();
                        return;
                    }
                }
            } else {
                // Only the missing loads are queued, each adding one to pendingCount. For example,
                // with staff loaded but vehicles and templates not, the count becomes 2.
                if (!staffLoaded) {
                    pendingCount++;
                    messageBus.scheduleImmediate(TaskFactory
                                    .createTask(30, new Bundle()),
                            TaskScheduler.ScheduleMode.TRANSIT_CHECK);
                }

                if (!vehicleLoaded) {
                    pendingCount++;
                    messageBus.scheduleImmediate(TaskFactory
                                    .createTask(29, new Bundle()),
                            TaskScheduler.ScheduleMode.TRANSIT_CHECK);
                }

                if (!templateLoaded) {
                    pendingCount++;

                    messageBus.scheduleImmediate(TaskFactory
                                    .createTask(15, new Bundle()),
                            TaskScheduler.ScheduleMode.TRANSIT_CHECK);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageInit(TokenPair message) {
        switch (message.getFirst()) {
            // Only decrements the count; the check itself runs when the staff, vehicles or
            // templates handlers report completion.
            case "INIT_COMPLETE": {
                Logger.logDebugDetail(TAG, "Init Complete", null);
                initState.setSetupComplete(true);
                pendingCount--;
                break;
            }
            case "INIT_FAILED": {
                if (message.getSecond() != null) {
                    ToastHelper.showError(message.getSecond().toUpperCase(Locale.US));
                }
                // An init failure abandons every pending load by zeroing the count, so the form
                // shows at once.
                initState.setSetupComplete(false);
                pendingCount = 0;
                showInitForm();
                break;
            }
            // Shows the message but leaves the count and the flags unchanged.
            case "INIT_PROGRESS_FAILED": {
                if (message.getSecond() != null) {
                    Toast.makeText(this, message.getSecond().toUpperCase(Locale.US), Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageStaff(UpdateStaffTask.StaffStatusEvent message) {
        switch (message.getStatus()) {
            case "STAFF_UPDATE_PROGRESS": {
                if (staffLoading) {
                    staffLoading = false;
                    log = log + "\nLOADING Users";
                    statusText.setText(getString(R.string.loading_device_data));
                }
                break;
            }
            case "STAFF_UPDATE_COMPLETE": {
                // Marks staff as loaded and re-checks; the check proceeds only once the count has
                // reached 0.
                pendingCount--;
                initState.setStaff(true);
                checkInitState();
                break;
            }
            case "STAFF_UPDATE_ERROR": {
                // An error still counts as the expected event. The flag stays false so the next
                // tap reloads staff, and the form returns once nothing else is pending.
                ToastHelper.showError("UNABLE TO LOAD STAFF");
                pendingCount--;
                initState.setStaff(false);
                showInitForm();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageTemplates(TemplateUpdateTask.TemplateEvent message) {
        switch (message.getMessage()) {
            case "TEMPLATES_UPDATE_PROGRESS": {

                if (templatesLoading) {
                    templatesLoading = false;
                    log = log + "\nLOADING Templates";
                    statusText.setText(R.string.loading_device_data);
                }
                break;
            }
            case "TEMPLATES_UPDATE_COMPLETE": {
                // Same counting as the staff handler, applied to templates.
                pendingCount--;
                initState.setTemplates(true);
                checkInitState();
                break;
            }
            case "TEMPLATES_UPDATE_ERROR": {
                ToastHelper.showError("UNABLE TO LOAD TEMPLATES");
                pendingCount--;
                initState.setTemplates(false);
                showInitForm();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageVehicles(UpdateVehiclesTask.VehicleStatusEvent message) {
        switch (message.getStatus()) {
            case "VEHICLES_UPDATE_PROGRESS": {
                if (vehiclesLoading) {
                    vehiclesLoading = false;
                    log = log + "\nLOADING Vehicles";
                    statusText.setText(R.string.loading_device_data);
                }
                break;
            }
            case "VEHICLES_UPDATE_COMPLETE": {
                // Same counting as the staff handler, applied to vehicles.
                pendingCount--;
                initState.setVehicles(true);
                checkInitState();
                break;
            }
            case "VEHICLES_UPDATE_ERROR": {
                ToastHelper.showError("UNABLE TO LOAD VEHICLES");
                pendingCount--;
                initState.setVehicles(false);
                showInitForm();
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Guarded because registration happens only in onResume, which may not have run before
        // destruction.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 999) {
            final StringBuilder permissionsNotGranted = new StringBuilder();
            // An empty result, such as from an interrupted request, changes nothing and shows no
            // dialog.
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        permissionsNotGranted.append("\n").append(
                                permissions[i]);
                    }
                }

                // Built with value 2, which onConfirmed checks before re-running the init check.
                OptionDialog dialog = new OptionDialog(ActivityInit.this, this,
                        "", "", 2);
                dialog.setHasButtons(false);

                // Each denied permission, e.g. CAMERA, is listed on its own line and the flag is
                // cleared; if all were granted, the flag is set and the check re-runs.
                if (permissionsNotGranted.length() > 0) {
                    dialog.setTitle("UNABLE TO PROCEED");
                    dialog.setMessage("Permissions Not Granted:"
                            + permissionsNotGranted);


                    initState.setPermissions(false);
                    dialog.show();

                } else {
                    initState.setPermissions(true);
                    checkInitState();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered before the automatic start below, so events from the tasks it starts are
        // received. onDestroy unregisters, so events posted while paused are still handled here.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        EditText etInitFilter = (EditText) findViewById(R.id.etInit);
        Button bStartInit = (Button) findViewById(R.id.bStart);

        Intent intent = getIntent();
        String initDeviceId = intent.getStringExtra("init_key");
        int isFromOnlineInit = intent.getIntExtra("FORCE_INIT", -1);
        easyUser = intent.getStringExtra("EASY_USER");
        easyPin = intent.getStringExtra("EASY_PIN");
        easyVin = intent.getStringExtra("EASY_VIN");

        if (initDeviceId != null) {
            etInitFilter.setText(initDeviceId);
            // FORCE_INIT defaults to -1. A positive value together with an init_key starts init
            // once without a tap.
            if (isFromOnlineInit > 0) {
                // Removing the extra from the activity's intent is what makes this a one-time
                // start, since later resumes read the default of -1.
                intent.removeExtra("FORCE_INIT");
                // Runs the start button's click as if it had been tapped, with init_key already in
                // the PIN field.
                bStartInit.callOnClick();
            }
        }

        // Requested on every resume from M onward. When nothing is missing, this calls
        // checkInitState, so a fully set-up device goes straight to ActivityMain.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestRequiredPermissions();
        }
    }
}
