/*
 * Relates a Bluetooth module to a vehicle on the server and records the returned pairing in the
 * local database. The request body comes from the bundle's "JSON" entry. runNetworkTask calls
 * relateModule2 only when that body is non-empty. relateModule2 posts the body, checks the first
 * RESULTS entry, and stores a VehicleModule row when the status is good. Progress and error text
 * go out on the default EventBus as RelateEvent "_PROGRESS" events. runNetworkTask then posts
 * "_COMPLETE" or "_FAILED" depending on the boolean it gets back.
 */
package com.mivolix.android.transitcheck.tasks;

import android.content.Context;
import android.os.Bundle;

import app.task.NetworkTask;
import app.util.Logger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.VehicleModule;
import com.mivolix.android.transitcheck.tokens.TokenPair;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class BluetoothModuleRelateTask extends NetworkTask {

    private static final String TAG = BluetoothModuleRelateTask.class.getSimpleName();
    private final AppReve app = AppReve.getInstance2();
    private final Context appContext = app.getApplicationContext();
    private final String json;

    public BluetoothModuleRelateTask(Bundle bundle) {
        super(bundle, 2);
        // A missing entry defaults to the empty string. runNetworkTask treats that as nothing to
        // send, so no request is made and no event is posted.
        json = bundle.getString("JSON", "");

    }

    /**
     * Returns true only when the server reports an accepted record status and the reply carries a
     * positive vehicle id, a non-empty MAC and a positive module id. Other paths return false,
     * mostly after posting a _PROGRESS event that gives the reason.
     */
    private boolean relateModule2() {

        String url = store.getBaseUrl() + appContext.getString(R.string.URL_POSTRELATEMOD);
        boolean success = false;
        JSONObject obj;

        try {
            obj = postJson(url, json);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG, ex.getMessage());
            return false;
        }

        if (obj != null) {

            try {

                // Only the first element of RESULTS is inspected, so a reply with several results
                // is judged by its first one.
                JSONArray results = obj.optJSONArray("RESULTS");

                if (results != null) {

                    JSONObject json2 = results.optJSONObject(0);

                    if (json2 != null) {

                        String recordStatus = json2.optString("RECORD_STATUS", "");

                        // The test uses contains rather than equals, so a longer status such as
                        // "MODULE ADDED TO VEHICLE" is accepted as well.
                        if (!recordStatus.contains("MODULE OK") && !recordStatus.contains("MODULE ADDED")
                                && !recordStatus.contains("MODULE UPDATED")) {

                            EventBus.getDefault().post(new RelateEvent("_PROGRESS", "Invalid record status " + json2.toString() ));
                            Logger.logWarning(TAG + " relateModule()", "Invalid status provided: " + recordStatus + " Looking for OK/MODULE ADDED");

                        } else {

                            int vehicleId = json2.optInt("VEHICLE_ID", -1);
                            String moduleMac = json2.optString("MODULE_MAC_ADDRESS", "");
                            int moduleId = json2.optInt("MODULE_ID", -1);
                            // Uppercasing with Locale.US gives the key "MODULE_TYPE_CODE". The
                            // fixed locale keeps letters like i from changing under other default
                            // locales.
                            int moduleTypeCode = json2.optInt("module_type_code".toUpperCase(Locale.US), -1);

                            String versionNumber = json2.optString("module_firmware_version".toUpperCase(Locale.US), "-1");

                            // A missing vehicle or module id gives -1 from optInt and fails this
                            // test, as does an absent MAC. In that case the status was good but
                            // success stays false.
                            if (vehicleId > 0 && !moduleMac.isEmpty() && moduleId > 0) {

                                success = true;

                                // Existing rows for this module id are cleared before the new row
                                // is written, so the clear cannot remove the row stored next.
                                VehicleModule.clearAllByModuleId(app.getDatabase(), moduleId);

                                boolean isStored = new VehicleModule(app.getDatabase(), vehicleId, moduleId, moduleMac, versionNumber, moduleTypeCode).storeRow();

                                // success was already set above, so a failed insert is only logged
                                // and the caller still reports the module as saved.
                                if (!isStored) {
                                    Logger.logWarning(TAG, "Unable to store vehicle module");
                                }
                            }

                        }

                    } else {
                        Logger.logWarning(TAG + " relateModule()", "No data returned by the server");
                        EventBus.getDefault().post(new RelateEvent("_PROGRESS", "No data returned by the server" ));
                    }

                } else {
                    // A reply without RESULTS is treated as a server error. Its MSG_DESC text, or
                    // the fallback text, is logged and posted as progress.
                    String message = obj.optString("MSG_DESC", "Unknown error returned from server.");

                    if (message == null) {
                        return false;
                    }

                    Logger.logWarning(TAG + " relateModule()", message );
                    EventBus.getDefault().post(new RelateEvent("_PROGRESS", message));

                }

            } catch (Exception ex) {

                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(TAG, ex.getMessage());

                EventBus.getDefault().post(new RelateEvent("_PROGRESS", ex.getMessage() ));
            }

        } else {
            EventBus.getDefault().post(new RelateEvent("_PROGRESS", "Null object returned" ));
            Logger.logWarning(TAG + " relateModule()", "Null object returned");
        }

        return success;

    }

    @Override
    public void runNetworkTask() {

        try {

            if (!json.isEmpty()) {

                if (relateModule2()) {
                    EventBus.getDefault().post(new RelateEvent("_COMPLETE", "\nModule successfully saved." ));
                } else {
                    EventBus.getDefault().post(new RelateEvent("_FAILED", "\nUnable to relate module"));
                }
            }

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG, ex.getMessage());
            EventBus.getDefault().post(new TokenPair("_FAILED", ex.getMessage()));
        }

    }

    /**
     * Event posted on the default EventBus. type is "_PROGRESS", "_COMPLETE" or "_FAILED" as used
     * in this class, and message is display text. It is an inner class, so each instance keeps a
     * reference to its task.
     */
    public class RelateEvent {
        private final String type;
        private final String message;

        RelateEvent(String type, String message) {
            this.type = type;
            this.message = message;
        }


        public String getMessage() {
            return message;
        }

        public String getType() {
            return type;
        }

    }

}
