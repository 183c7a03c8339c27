/*
 * Runs the login screen. Credentials come from the typed fields, from an NFC card's JSON, or from
 * intent extras for auto-login, and all go through validateCredentials. That method loads a Staff
 * row, compares the secret, checks active status and hands off to AgreementPresenter, whose
 * callback re-enters performLogin. performLogin picks the next screen: a manual login uses the
 * saved vehicle and its status flag, while a preloaded login (easyVin non-empty) stores the VIN
 * and the marker and opens the vehicle template. The USB reader service is bound in onStart,
 * attached and detached in onResume and onPause, and unbound in onStop.
 */
package com.mivolix.android.transitcheck.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.commands.CommandHandler;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.inspection.VehicleFlag;
import com.mivolix.android.transitcheck.support.AgreementPresenter;
import com.mivolix.android.transitcheck.nfc.NfcBaseActivity;
import com.mivolix.android.transitcheck.usb_card_reader.services.USBReaderService;
import com.mivolix.android.transitcheck.utils.CrashHandler;
import com.mivolix.android.transitcheck.utils.DemoMode;
import com.mivolix.android.transitcheck.utils.GpsChecker;
import com.mivolix.core.ui.ToastHelper;
import com.mivolix.core.ui.e.OptionDialog;

import app.core.TransitCheckApplication;
import app.database.DatabaseHelper;
import app.database.Staff;
import app.util.AnalyticsEvents;
import app.util.Logger;
import app.util.LogoLoader;
import app.util.PermissionRequester;
import app.util.PrefsStore;
import app.util.XorCipher;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMain extends NfcBaseActivity implements OptionDialog.OptionListener {
    private final static String TAG= ActivityMain.class.getSimpleName();

    /**
     * The two settings request codes share their values with the dialog codes handled in
     * onConfirmed.
     */
    private static final int CHECK_BLUETOOTH_SETTINGS = 0;
    private static final int CHECK_LOCATION_SETTINGS = 1;
    private static final int UPDATE_APP = 1337;

    /**
     * Replaced on every successful validation; its callback calls continueLogin with that staff
     * member.
     */
    private AgreementPresenter loginSession;
    private Button startButton = null;
    private EditText userField;
    private EditText pinField;
    /**
     * readerService is usable only while readerBound is true, which the connection callbacks set.
     */
    USBReaderService readerService;
    boolean readerBound = false;
    /**
     * Set in onPause when the service is not yet bound and cleared in onResume. onServiceConnected
     * attaches this activity only when the flag is clear, so a connection that arrives after a
     * pause does not attach it.
     */
    private boolean readerConnectPending=false;

    private SQLiteDatabase database=null;
    /**
     * Filled from the EASY_VIN extra during auto-login; an empty value sends performLogin down the
     * manual branch.
     */
    private String easyVin="";
    private PermissionRequester permissionHelper=null;

    ServiceConnection readerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            USBReaderService.LocalBinder binder = (USBReaderService.LocalBinder)  iBinder;
            readerService = binder.getService();
            if(!readerConnectPending)
                readerService.attachActivity(ActivityMain.this);

            readerBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Detaches the activity before marking the reader unbound.
            readerService.attachActivity(null);
            readerBound = false;
        }
    };

    /**
     * Does nothing until the agreements are accepted. The callback given to AgreementPresenter in
     * validateCredentials returns here through continueLogin.
     */
    private void performLogin(Staff staff, AgreementPresenter agreementPresenter) {
        if(agreementPresenter.hasAcceptedAgreements()) {
            agreementPresenter.syncAgreement();

            AnalyticsEvents.setEntity(staff.getId().toString());
            AnalyticsEvents.recordUserCrashContext(staff.getId().toString(), staff.getFirstName(), staff.getLastName());

            Intent intent;
            // Manual path: clears VIN and the marker, then checks the saved vehicle id. Example:
            // id 0, or a failed load, opens the vehicle selector. Id 12, loaded, with a status
            // flag other than 1 opens the staff menu. Id 12 with a flag of 1 opens the selector.
            if (easyVin.isEmpty()) {
                AnalyticsEvents.logLoginEvent("login_manual");
                PrefsStore.remove2("VIN");
                PrefsStore.remove2("SYNCROMATICS");
                PrefsStore.putInt2("LAST_USER_ID", staff.getId());
                int s_id = PrefsStore.getVehicleId();
                // The vehicle is loaded from the backup database, while its status flag is read
                // from the main database field.
                Vehicle vehicle = new Vehicle(TransitCheckApplication.getInstance().getBackupDatabase());
                boolean loaded = false;
                if(s_id>0) {
                    loaded = vehicle.loadById(s_id);
                }
                if(s_id<=0 || !loaded) {
                    intent = new Intent(this, ActivityVehicleSelector.class);
                    intent.putExtra("VEHICLE SELECTOR TYPE", ActivityVehicleSelector.SELECTOR_STAFF);
                }
                else if(VehicleFlag.getFlagValue(database, s_id,VehicleFlag.STATUS_CODE)!= 1)
                    intent = new Intent(this, ActivityStaffMenu.class);
                else{

                    intent = new Intent(this, ActivityVehicleSelector.class);
                    intent.putExtra("VEHICLE SELECTOR TYPE", ActivityVehicleSelector.SELECTOR_STAFF);
                }
                intent.putExtra("USER", staff.getId());

            } else {
                // Preloaded path: VEHICLE_ID is updated only when the asset tag or VIN matches a
                // vehicle; VIN, the marker and the last user are stored either way.
                AnalyticsEvents.logLoginEvent("login_syncromatics");
                Vehicle v = new Vehicle(AppReve.getInstance2().getDatabase());
                if(v.loadByAssetTagOrVin(easyVin)!=null) {
                    PrefsStore.putInt2("VEHICLE_ID", v.getVehicleId());
                }
                PrefsStore.putString2("VIN", easyVin);
                PrefsStore.putString2("SYNCROMATICS","SYNCROMATICS");
                PrefsStore.putInt2("LAST_USER_ID", staff.getId());
                intent = new Intent(this, ActivityVehicleTemplate.class);
                intent.putExtra("USER", staff.getId());
                intent.putExtra("EASY_VIN", easyVin);
            }
            startActivity(intent);
        }
    }

    /**
     * Must run after every setContentView so the fields refer to the current views.
     */
    private void bindViews()
    {
        userField = findViewById(R.id.etUser);
        pinField = findViewById(R.id.etPass);
        ImageView l = findViewById(R.id.ivLogo);
        setToolbarState(true, false);
        File f = LogoLoader.getLogoFile("primary_logo.png");
        LogoLoader.loadLogoInto(f, l);
    }

    private void continueLogin(Staff staff){
        performLogin(staff,loginSession);
    }

    /**
     * Empty checks return before any database lookup, leaving only the field error visible.
     */
    private void attemptLogin()
    {
        String user = userField.getText().toString();
        String pin = pinField.getText().toString();

        userField.setCursorVisible(false);
        pinField.setCursorVisible(false);
        // Reset errors.
        userField.setError(null);
        pinField.setError(null);

        if (user.isEmpty()) {
            userField.setError("User ID cannot be empty");
            return;
        }
        if (pin.isEmpty()) {
            pinField.setError("PIN/Password cannot be empty");
            return;
        }
        validateCredentials(user,pin);
    }

    /**
     * The dialog has no listener and no buttons, and the start button is re-enabled so the user
     * can retry.
     */
    private void showLoginError() {
        startButton.setEnabled(true);
        boolean hasButtons=false;
        OptionDialog loginDialog = new OptionDialog(null,this, "Data Correction Required",
                "User and/or Pin were entered incorrectly. If the issue continues, contact your supervisor." , -1);
        loginDialog.setHasButtons(hasButtons);
        loginDialog.show();

        startButton.setEnabled(true);
    }


    /**
     * With the marker set, the staff row is first looked up by employee id; if that fails, or the
     * marker is absent, it is looked up by login. An unknown user clears the marker and shows the
     * error dialog.
     */
    private void validateCredentials(String user, String pin)
    {
        final String id = PrefsStore.getString2("SYNCROMATICS", "");
        boolean easyPreloaded =  id.matches("SYNCROMATICS");
        SQLiteDatabase db = AppReve.getInstance2().getDatabase();
        Staff staff = new Staff(db);
        boolean credentialsValid = false;
        if(easyPreloaded && staff.loadRowById(Staff.getIdFromEmpId(user))){
            credentialsValid = true;
        }
        else {
            if (staff.loadByLogin(user)) {
                credentialsValid = true;
            }
        }

        if(!credentialsValid) {
            PrefsStore.remove2("SYNCROMATICS");
            showLoginError();
            return;
        }
        String hardPass = staff.getPassword();
        String hardPinA = staff.getPin();
        String hardPinB = staff.getSecondaryPin();
        boolean match=false;
        // preloaded logins are only checked against the secondary pin (or the password when there is none)
        if(!easyPreloaded && ((hardPass != null && hardPass.equals(pin)) ||  (hardPinA != null && hardPinA.equals(pin))))
            match = true;
        else
        {
            // A preloaded login checks only the secondary pin, or the password when no secondary
            // pin exists. A manual mismatch shows the error dialog; a preloaded mismatch returns
            // with match false and shows nothing.
            if(easyPreloaded)
                match = hardPinB==null?pin.equals(hardPass):hardPinB.equals(pin);
            else
                showLoginError();
        }
        if(match) {
            String status = staff.getStatusAbbr();
            // The status is upper-cased before comparison, so "active" in any case passes; any
            // other status shows a dialog and stops the login.
            if(!status.toUpperCase(Locale.US).matches("ACTIVE")) {
                StringBuilder s = new StringBuilder();
                s.append("Your status is ").append(status.toLowerCase()).append(".\n\n");
                s.append("Please see your supervisor.");
                OptionDialog statusDialog = new OptionDialog(null,this, "Staff Status",s.toString() , -1);
                statusDialog.setHasButtons(false);
                statusDialog.show();
            }
            else {
                // Uses the database field set in onResume.
                this.loginSession = new AgreementPresenter(
                        ()->{
                            continueLogin(staff);
                            }
                        ,this,database,staff.getId());
                performLogin(staff, loginSession);
            }
        }
    }

    /**
     * The GPS dialog in onResume uses code 1, so confirming it opens location settings. Code 4
     * deletes the DbInspection cache file and closes the screen. Dialogs created with -1 match no
     * case.
     */
    @Override
    public void onConfirmed(Integer code) {
        final int BLUETOOTH_SETTINGS = 0;
        final int LOCATION_SETTINGS = 1;

        switch(code) {
            case BLUETOOTH_SETTINGS:
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivityForResult(intent, CHECK_BLUETOOTH_SETTINGS);
                break;
            case LOCATION_SETTINGS:
                Intent intent2 = new Intent();
                intent2.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent2, CHECK_LOCATION_SETTINGS);
                break;
            case 4:
                File file1 = new File(DatabaseHelper.getCacheDir(), "DbInspection");
                if (file1.exists()) {
                    file1.delete();
                }
                this.finish();
                break;
        }
    }

    @Override
    public void onCancelled(Integer code) {
        // Cancelling code 4 closes the screen but keeps the cache file.
        if(code==4)
            finish();
    }


    @Override
    protected void onNfcError(String error) {
    }

    @Override
    public void onNfcRead(String cardDataHex) {
        loginFromCard(cardDataHex);
    }

    @Override
    public void onNfcWrite(String text) {}

    /**
     * After returning from either settings screen, the start button is re-enabled only when GPS
     * and Bluetooth are both on. A result code of 0 from the update flow is logged as a declined
     * update.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        switch(requestCode) {
            case CHECK_LOCATION_SETTINGS:
            case CHECK_BLUETOOTH_SETTINGS:
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if(locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        && mBluetoothAdapter.isEnabled()){
                    startButton.setEnabled(true);
                }
                break;
            case UPDATE_APP:
                if(resultCode==0) {
                    AnalyticsEvents.logSystemEvent("app_update_sys_popup_declined");
                }
                break;
        }

    }
    @Override
    public void onBackPressed() {
        finish();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the layout is reloaded, so bindViews re-finds the fields afterwards.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
            case Configuration.ORIENTATION_PORTRAIT:
                setContentView(R.layout.ll_activity_login);
                break;
        }
        bindViews();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity thisActivity = this;
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.ll_activity_login);
        // The crash handler is installed only once per process, even when the activity is created
        // again.
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            CrashHandler unCaughtExceptionHandler = new CrashHandler();
            Thread.setDefaultUncaughtExceptionHandler(unCaughtExceptionHandler);
        }
        startButton = findViewById(R.id.bStart);
        startButton.setFocusable(true);
        // Every creation resets the last user to -1 and clears the VIN.
        PrefsStore.putInt2("LAST_USER_ID", -1);
        PrefsStore.putString2("VIN", "");

        bindViews();
        // A launcher start that is not the task root finishes this extra instance.
        if (! isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

            finish();
        }
        // Missing permissions are requested only after setup is complete and only on API 23 or
        // later.
        if(settings.isSetupComplete()){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(permissionHelper==null) permissionHelper=new PermissionRequester(thisActivity);
                permissionHelper.requestMissingPermissions();
            }
        }
        setNavigationEnabled(false);
    }


    @Override
    protected void onPause() {
        // Detaches the activity from the reader if bound; otherwise marks the connection as
        // pending so a late connection will not attach it.
        super.onPause();
        if(readerBound){
            readerService.attachActivity(null);
        }
        else{
            readerConnectPending=true;
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults);
        if(permissionHelper!=null&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DemoMode.enableIfConfigured();
        if(readerBound){
            readerService.attachActivity(ActivityMain.this);
        }
        else{
            readerConnectPending=false;
        }
        // Clears the analytics user identity, since nobody is logged in on this screen.
        AnalyticsEvents.recordUserCrashContext("", "", "");
        AnalyticsEvents.setEntity("");
        database= AppReve.getInstance2().getDatabase();
        try {
            // Until setup is complete, ActivityInit is started. init_key is forwarded when
            // present, and the three EASY_ extras are forwarded only when all are non-empty.
            if(!settings.isSetupComplete()) {
                String init_key = getIntent().getStringExtra("init_key");
                Intent i = new Intent(this, ActivityInit.class);
                if (init_key != null && !init_key.isEmpty()) {
                    i.putExtra("init_key", init_key);
                }
                Intent intent = getIntent();
                String easy_username = intent.getStringExtra("EASY_USER");
                String easy_pin = intent.getStringExtra("EASY_PIN");
                String easy_vin = intent.getStringExtra("EASY_VIN");
                if(easy_username!=null && !easy_username.isEmpty()
                && easy_pin!=null && !easy_pin.isEmpty()
                && easy_vin!=null && !easy_vin.isEmpty())
                {
                    i.putExtra("EASY_USER", easy_username);
                    i.putExtra("EASY_PIN", easy_pin);
                    i.putExtra("EASY_VIN", easy_vin);
                }
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG, ex.getMessage());
            OptionDialog justerDialog = new OptionDialog(null, this, "Unknown Error", "Error Encountered: " + ex.getMessage(), -1);
            justerDialog.setHasButtons(false);
            justerDialog.show();
        }
        setHeaderText(null);
        updateTitle(null, null, null);
        EditText user = findViewById(R.id.etUser);
        EditText pw = findViewById(R.id.etPass);
        user.setCursorVisible(false);
        pw.setCursorVisible(false);
        user.setOnClickListener((View v) -> {
            user.setCursorVisible(true);
        });
        pw.setOnClickListener((View v) -> {
            pw.setCursorVisible(true);
        });

        // Auto-login needs the GPS provider on. When it is off, the start button is disabled and a
        // dialog with code 1 leads to settings.
        if(settings.isAutoLoginEnabled()){
            boolean hasButtons;
            try {
                LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    startButton.setEnabled(false);
                    hasButtons=false;
                    OptionDialog gpsDialog = new OptionDialog(this,this, "Location Required",
                            "Turn on Location Services before continuing. This will open Android Settings for you.", 1);
                    gpsDialog.setHasButtons(hasButtons);
                    gpsDialog.show();
                }
                Intent intent = getIntent();
                String easy_user = intent.getStringExtra("EASY_USER");
                String easy_pin = intent.getStringExtra("EASY_PIN");
                String easy_init = intent.getStringExtra("EASY_INIT");
                easyVin = intent.getStringExtra("EASY_VIN");
                if(easyVin ==null) easyVin="";
                // The flags must equal these sets exactly; adding them works like OR because each
                // is a separate bit. Example: NEW_TASK|CLEAR_TASK logs in with the user and pin
                // alone, but any extra flag falls to the branch that also needs a non-empty
                // EASY_INIT.
                if (intent.getFlags() == Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK
                        || intent.getFlags() == Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT + Intent.FLAG_ACTIVITY_CLEAR_TASK+Intent.FLAG_ACTIVITY_NEW_TASK
                ) {
                    if(        easy_user!=null
                            && easy_pin!=null){
                        user.setText(easy_user);
                        pw.setText(easy_pin);

                        if(!easyVin.isEmpty()) {
                            PrefsStore.putString2("VIN", easyVin);
                            PrefsStore.putString2("SYNCROMATICS","SYNCROMATICS");
                        }
                        // Runs the same path as the start button, with the filled-in fields.
                        onStartClick(null);
                    }
                    else
                        PrefsStore.remove2("SYNCROMATICS");
                } else{
                    if (        easy_init != null
                            && !easy_init.isEmpty()
                            && easy_user != null
                            && easy_pin != null) {
                        if(!easyVin.isEmpty()) {
                            PrefsStore.putString2("VIN", easyVin);
                            PrefsStore.putString2("SYNCROMATICS","SYNCROMATICS");
                        }

                        user.setText(easy_user);
                        pw.setText(easy_pin);
                        onStartClick(null);
                    }
                    else
                        PrefsStore.remove2("SYNCROMATICS");
                }

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG, e.getMessage());
                OptionDialog justerDialog = new OptionDialog(null, this, "Unknown Error", "Error Encountered: " + e.getMessage(), -1);
                justerDialog.setHasButtons(false);
                justerDialog.show();
            }
        }
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // The reader service is bound only when enabled in settings; readerBound becomes true
            // later, in onServiceConnected.
            GpsChecker.checkGpsService(this);

            if (settings.isUsbReaderEnabled()) {
                Intent intent = CommandHandler.startUsbReader();
                bindService(intent, readerConnection, Context.BIND_AUTO_CREATE);
            }

        } catch (Exception e) {
            Logger.logFatal(TAG, e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Required method linked to the START button clicked button
     *
     * @param view View type, is not used.
     */

    public void onStartClick(View view) {
        attemptLogin();
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Unbinding is skipped when the connection never completed.
            if (readerBound) unbindService(readerConnection);

        }  catch (Exception e) {
            Logger.logFatal(TAG, e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The JSON keys are the plain names ciphered with the default key, and the pin and password
     * values are deciphered with the old key. A card needs a user id above 0, a non-empty tag and
     * a pin or password. When both are present the password is used, and the visible field is
     * filled only when exactly one of them is present. Input that is not JSON is logged with no
     * toast.
     */
    public void loginFromCard(String cardDataHex) {

        if (cardDataHex == null) {
            ToastHelper.showError("CARD WAS BLANK OR RETURNED NO VALUE");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(cardDataHex);
            Long user_id = jsonObject.optLong(XorCipher.encryptWithDefaultKey("USER"), -1);
            String tag = jsonObject.optString(XorCipher.encryptWithDefaultKey("TAG"), "");
            String pin = jsonObject.optString(XorCipher.encryptWithDefaultKey("PIN"), "");
            String pass = jsonObject.optString(XorCipher.encryptWithDefaultKey("PASS"), "");


            pin = XorCipher.decryptWithOldKey(pin);
            pass = XorCipher.decryptWithOldKey(pass);
            Staff staff = new Staff(AppReve.getInstance2().getDatabase());
            boolean hasUser = false;
            boolean hasPin = false;

            EditText userEdit = findViewById(R.id.etUser);
            EditText passEdit = findViewById(R.id.etPass);

            if (user_id > 0) {
                    staff.loadRowById(user_id);
                    userEdit.setText(staff.getLogin());
                    hasUser=true;
            }
            if (!pin.isEmpty() || !pass.isEmpty()) {
                hasPin = true;
                if (pass.isEmpty() )passEdit.setText(pin);
                else if(pin.isEmpty())passEdit.setText(pass);
            }
            if (!hasPin || !hasUser || tag.isEmpty()) {
                ToastHelper.showError("ERROR READING CARD - TRY AGAIN");
            } else if(!pass.isEmpty()){

                validateCredentials(staff.getLogin(),pass);
            } else {
                validateCredentials(staff.getLogin(),pin);

            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
        }

    }
}
