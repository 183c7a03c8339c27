/*
 * Common base for the app's screens: it owns a ConfigStore, closes the screen when the app
 * broadcasts its FINISH action, and listens on the default EventBus for staff, template and
 * vehicle update events. It also builds the toolbar title from a staff member and a vehicle. The
 * receiver registered in onCreate is removed in onDestroy. EventBus registration is added in
 * onCreate and onResume and removed in onPause, so after the first pause events reach the screen
 * only while it is resumed.
 */
package com.mivolix.android.transitcheck.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.Inspection;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.tasks.TemplateUpdateTask;
import com.mivolix.android.transitcheck.tasks.UpdateStaffTask;
import com.mivolix.android.transitcheck.tasks.UpdateVehiclesTask;

import app.CoreActivity;
import app.database.ConfigStore;
import app.database.Staff;
import app.util.Logger;
import app.util.PrefsStore;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressWarnings("unused")
public abstract class BaseActivity extends CoreActivity {

    private static final String LOG_TAG = BaseActivity.class.getSimpleName();

    /**
     * Registered in onCreate and unregistered in onDestroy; any broadcast it receives finishes
     * this activity.
     */
    private BroadcastReceiver finishReceiver = null;
    /**
     * Created in onCreate; subclasses such as the vehicle selector record the last inspected
     * vehicle through it.
     */
    public ConfigStore settings = null;

    /**
     * Reads the stored vehicle and last-user IDs and passes each loaded record to updateTitle, or
     * null when loadById returns false; with no stored IDs both default to -1.
     */
    void refreshHeader() {

        try {

            Integer vehicleId = PrefsStore.getInt2("VEHICLE_ID", -1);
            Integer userId = PrefsStore.getInt2("LAST_USER_ID", -1);

            SQLiteDatabase db = AppReve.getInstance2().getDatabase();
            Staff staff = new Staff(db);
            Vehicle vehicle = new Vehicle(db);


            updateTitle(null,
                    !staff.loadById(userId) ? null : staff,
                    !vehicle.loadById(vehicleId) ? null : vehicle);

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal("ActivityBaseTest", ex.getMessage());

        }
    }

    /**
     * Builds the title from the staff display name, or from first and last name when both are
     * non-empty, uppercased with the US locale. A vehicle adds an "ASSET <number>" prefix only
     * when VIN, model year, make, model and asset number are all non-null. Example: display name
     * "ops lead" and asset 104 give "ASSET 104 - OPS LEAD"; no staff gives "ASSET 104". The
     * subtitle is cleared only when no inspection is passed.
     */
    protected void updateTitle(Inspection inspection, Staff staff, Vehicle vehicle) {
        String assetNumber, vin;
        Integer modelYear;
        String make, model;

        if (inspection == null) {
            setHeaderSubtitle(null);
        }

        String title = "";
        String firstName, lastName, managerName;


        if (staff != null) {
            firstName = staff.getFirstName();
            lastName = staff.getLastName();
            managerName = staff.getDisplayName();


            if (managerName != null && !managerName.isEmpty()) {
                title += managerName.toUpperCase(Locale.US);
            } else if (firstName != null && !firstName.isEmpty() &&
                    lastName != null && !lastName.isEmpty()) {
                title += (firstName + " " + lastName).toUpperCase(Locale.US);
            }
        }

        if (vehicle != null) {
            vin = vehicle.getVin();
            modelYear = vehicle.getModelYear();
            make = vehicle.getMakeName();
            model = vehicle.getModelName();
            assetNumber = vehicle.getAssetNumber();


            if (vin != null && !(modelYear == null || make == null || model == null || assetNumber == null)) {
                title = ("ASSET " + assetNumber + (title.length() > 0 ? (" - ") : (""))).concat(title);
            }
        }

        titleView.setText(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // The isRegistered check is needed because EventBus rejects a second registration of the
        // same subscriber, and onResume registers too.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mivolix.android.transitcheck.FINISH");
        settings = new ConfigStore();

        finishReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.logDebug(LOG_TAG, "Finish in progress");
                finish();
            }

        };

        // Only this app sends FINISH; API 33+ needs the export flag stated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(finishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(finishReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        // Balances the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(finishReceiver);
        super.onDestroy();
    }



    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageStaff(UpdateStaffTask.StaffStatusEvent message) {
        String status = message.getStatus();

        // matches treats its argument as a regex, but these strings hold no special characters, so
        // it acts as a whole-string comparison.
        if (status.matches("STAFF_UPDATE_COMPLETE")) {
            Log.i(LOG_TAG, "Staff updated");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageTemplates(TemplateUpdateTask.TemplateEvent message) {
        String msg = message.getMessage();

        if (msg.matches("TEMPLATES_UPDATE_COMPLETE")) {
            Log.i(LOG_TAG, "Templates updated");
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageVehicles(UpdateVehiclesTask.VehicleStatusEvent message) {
        String status = message.getStatus();

        if (status.matches("VEHICLES_UPDATE_COMPLETE")) {
            Log.i(LOG_TAG, "Vehicles updated");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregistered on pause so events are not delivered to a screen in the background.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

}
