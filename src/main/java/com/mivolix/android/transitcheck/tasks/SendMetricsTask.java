/*
 * Uploads the stored trip metrics for one inspection and removes them locally once the server
 * accepts them. runNetworkTask reads INSPECTION_ID and PORTAL_ID from the bundle and loads the
 * StaffMetrics row for the inspection. buildJson turns that row into a request body keyed by the
 * portal id. A reply containing RESULTS clears the stored metrics; any other outcome leaves them
 * in place.
 */
package com.mivolix.android.transitcheck.tasks;

import android.content.Context;
import android.os.Bundle;

import app.task.NetworkTask;
import app.util.DateUtils;
import app.util.Logger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.StaffMetrics;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMetricsTask extends NetworkTask {

    private static final String TAG = SendMetricsTask.class.getSimpleName();

    public SendMetricsTask(Bundle bundle) {
        super(bundle, 12);

    }

    /**
     * Returns null when portalId is not positive or a put fails, and the caller treats null as
     * nothing to send. Keys are written in lower case and uppercased with Locale.US, so
     * "obd_idle_time" is sent as "OBD_IDLE_TIME". The retrieve timestamp uses yyyyMMddHHmmss, so a
     * reading at 14:05:09 ends the string with 140509.
     */
    private JSONObject buildJson(long portalId, StaffMetrics metrics) {

        JSONObject json = null;

        if (portalId > 0) {

            try {
                json = new JSONObject();

                // The portal id, not the local inspection id, is what the server receives as
                // INSPECTION_ID.
                json.put("inspection_id".toUpperCase(Locale.US), portalId);
                json.put("vehicle_id".toUpperCase(Locale.US), metrics.getVehicleId());
                json.put("staff_id".toUpperCase(Locale.US), metrics.getStaffId());
                json.put("obd_retrieve_ts".toUpperCase(Locale.US), DateUtils.format(metrics.getRetrieveTs(), "yyyyMMddHHmmss"));
                json.put("obd_max_speed_mph".toUpperCase(Locale.US), metrics.getMaxSpeedMph());
                json.put("obd_max_deceleration_rate".toUpperCase(Locale.US), metrics.getMaxDecelerationRate());
                json.put("obd_max_acceleration_rate".toUpperCase(Locale.US), metrics.getMaxAccelerationRate());
                json.put("obd_pct_time_gt_75_tps".toUpperCase(Locale.US), metrics.getPctTimeGt75Tps());
                json.put("obd_idle_time".toUpperCase(Locale.US), metrics.getIdleTime());
                json.put("obd_trip_fuel".toUpperCase(Locale.US), metrics.getTripFuel());
                json.put("obd_trip_distance".toUpperCase(Locale.US), metrics.getTripDistance());

            } catch (JSONException ex) {
                json = null;
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(TAG, ex.getMessage());
            }
        }

        return json;
    }

    @Override
    public void runNetworkTask() {

        // Both ids default to -1 when absent. That fails the positive check below, and the ids are
        // logged.
        Long inspectionId = this.bundle.getLong("INSPECTION_ID", -1);
        long portalId = this.bundle.getLong("PORTAL_ID", -1);

        if (inspectionId > 0 && portalId > 0) {

            StaffMetrics metrics = StaffMetrics.getByInspection(this.database, inspectionId);

            // When no metrics are stored for the inspection, nothing is sent and nothing is
            // logged.
            if (metrics != null) {

                JSONObject json = buildJson(portalId, metrics);

                if (json != null) {

                    AppReve app = AppReve.getInstance2();
                    Context appContext = app.getApplicationContext();
                    String url = store.getBaseUrl() + appContext.getString(R.string.URL_POSTMETRICS);
                    JSONObject obj = this.postJson(url, json.toString());

                    if (obj != null && obj.has("RESULTS")) {
                        // Only the presence of RESULTS is checked, not its content, before the
                        // local metrics are cleared.
                        StaffMetrics.clearUser(this.database, inspectionId.intValue());
                        return;
                    }

                    // Reached for a failed post or a reply without RESULTS; the stored metrics are
                    // kept.
                    Logger.logWarning(TAG, String.valueOf(obj));

                } else {
                    Logger.logWarning(TAG, "Unable to create json to send");
                }
            }
        } else {
            Logger.logWarning(TAG, "Invalid id and pid provided id: " + inspectionId + " pid: " + portalId);
        }
    }

}
