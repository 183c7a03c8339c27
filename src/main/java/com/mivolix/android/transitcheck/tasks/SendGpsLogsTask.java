package com.mivolix.android.transitcheck.tasks;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;

import app.task.NetworkTask;
import app.util.DateUtils;
import app.util.Logger;

import com.mivolix.android.transitcheck.inspection.GpsPoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendGpsLogsTask extends NetworkTask {

    private static final String logTag = SendGpsLogsTask.class.getSimpleName();

    private GpsPoint[] gpsRecords = null;
    private final Context appContext;

    public SendGpsLogsTask(Bundle params) {
        super(params, 21);
        this.appContext = AppReve.getInstance2().getApplicationContext();
    }

    /**
     * Same index window as the device log batches. If there are no records the result is empty,
     * and a JSONException makes it null.
     */
    private JSONArray buildGpsBatch(int batch) {

        JSONArray gpsRecs = new JSONArray();
        int start = batch*10;
        int end = start + 10 -1;

        if ((gpsRecords != null) && (gpsRecords.length > 0)) {
            for (int i = start; i <= end; i++) {
                if (i >= gpsRecords.length) break;

                GpsPoint gp = gpsRecords[i];
                try {
                    JSONObject g = new JSONObject();
                    // Field names come from string resources, so the keys sent to the server are
                    // defined there.
                    g.put(appContext.getString(R.string.JSON_LAT), gp.getLatitude());
                    g.put(appContext.getString(R.string.JSON_LNG), gp.getLongitude());
                    g.put(appContext.getString(R.string.JSON_ALT), gp.getAltitude());
                    g.put(appContext.getString(R.string.JSON_ACC), gp.getAccuracy());
                    g.put(appContext.getString(R.string.JSON_SPD), gp.getSpeed());
                    g.put(appContext.getString(R.string.JSON_BRG), gp.getBearing());
                    g.put("T", DateUtils.format(gp.getTimestamp(), "yyyyMMddHHmmss"));

                    if (gpsRecs != null) gpsRecs.put(g);

                } catch (JSONException jex) {
                    FirebaseCrashlytics.getInstance().recordException(jex);
                    Logger.logFatal (logTag, jex.getMessage());
                    gpsRecs = null;
                }
            }
        }
        return gpsRecs;
    }

    private void deleteGpsBatch(int batch) {

        int start = batch*10;
        int end = start + 10 -1;

        for (int i = start; i <= end; i++) {
            if (i >= gpsRecords.length) break;
            GpsPoint gp = gpsRecords[i];
            if (!gp.delete()) {
                Logger.logWarning(logTag, "Unable to delete gps from db");
            }
        }
    }

    private void sendGpsLogs() {

        JSONArray gpsBatch;
        JSONObject gps;
        JSONObject res;


        try {
            if ((gpsRecords != null) && (gpsRecords.length > 0)) {

                // send the GPS records in batches of 10
                int batches = (gpsRecords.length / 10) + 1;

                // Count is length/10 + 1. For example, 25 records give 3 batches (0-9, 10-19,
                // 20-24), and 20 records give 3 batches whose last is empty and skipped below.
                for (int c=0; c<batches; c++) {
                    gps = new JSONObject();
                    gpsBatch = buildGpsBatch(c);
                    // A null or empty batch is not posted and its records stay in the database.
                    if ((gpsBatch != null) && (gpsBatch.length() > 0)) {
                        gps.put("DEVICE_ID", store.getDeviceId());
                        gps.put("GPS_LOG", gpsBatch);

                        res = postJson(store.getServerUrl() + appContext.getString(R.string.URL_POSTGPSLOG), gps.toString());
                        if (res != null) {
                            JSONArray results = res.optJSONArray("RESULTS");
                            if (results != null) {
                                // Records are deleted only when the reply carries RESULTS, so
                                // failed batches remain for the next run.
                                deleteGpsBatch(c);
                            } else Logger.logWarning(logTag, "results JsonArray is null");
                        } else {
                            Logger.logWarning(logTag, "TaskSendGpsLogs returned null object");
                        }
                    } else {
                        Logger.logWarning(logTag, "Unable to create json to send");
                    }
                }

            } else Logger.logDebug("GpsLogs", "No GPS to send...");
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatalDetail(logTag, ex.getMessage(), Logger.formatStackTrace(ex.getStackTrace()));
        }
    }

    @Override
    public void runNetworkTask() {
        // send current gps logs to the portal
        gpsRecords = GpsPoint.getAll (AppReve.getInstance2().getGpsDatabase());
        sendGpsLogs();
    }
}
