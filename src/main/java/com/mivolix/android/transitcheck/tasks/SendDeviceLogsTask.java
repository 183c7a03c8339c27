package com.mivolix.android.transitcheck.tasks;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.commands.CommandScheduler;

import app.database.LogEntry;
import app.task.NetworkTask;
import app.util.DateUtils;
import app.util.DeviceInfo;
import app.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts locally stored log entries to the server, deleting each entry only after the post that
 * carried it succeeds.
 */
public class SendDeviceLogsTask extends NetworkTask {

    private static final String logTag = SendDeviceLogsTask.class.getSimpleName();

    private LogEntry[] logs = null;
    private Integer logCount = null;

    public SendDeviceLogsTask(Bundle params) {
        super(params, 18);
    }

    /**
     * Covers indices batch*10 to batch*10+9, cut short at the end of logs. For example, batch 2
     * with 25 entries covers 20 to 24. A JSONException on any entry makes the whole batch null.
     */
    private JSONArray buildLogBatch(int batch) {
        int start = batch*10;
        int end = start + 10 - 1;
        JSONArray jAry = new JSONArray();
        JSONObject jObj;

        for (int i=start; i <= end; i++) {
            if (i >= logs.length) break;
            LogEntry le = logs[i];
            try {
                jObj = new JSONObject();

                jObj.put("EPC", le.getInserted());
                jObj.put("SEV", le.getLevel());
                jObj.put("MSG", le.getMessage());
                jObj.put("TRC", le.getStackTrace());

                // Once an entry has failed, jAry is null, so the remaining entries of the batch
                // are not added.
                if (jAry != null) jAry.put(jObj);

            } catch (JSONException jex) {
                FirebaseCrashlytics.getInstance().recordException(jex);
                Logger.logFatalDetail(logTag, jex.getMessage(), Logger.formatStackTrace(jex.getStackTrace()));
                jAry = null;
            }
        }
        return jAry;
    }

    private JSONArray buildAllLogs() {
        JSONArray jAry = new JSONArray();
        JSONObject jObj;

        for (LogEntry le : logs) {
            try {
                jObj = new JSONObject();

                jObj.put("EPC", le.getInserted());
                jObj.put("SEV", le.getLevel());
                jObj.put("MSG", le.getMessage());
                jObj.put("TRC", le.getStackTrace());

                if (jAry != null) jAry.put(jObj);

            } catch (JSONException jex) {
                FirebaseCrashlytics.getInstance().recordException(jex);
                Logger.logFatalDetail(logTag, jex.getMessage(), Logger.formatStackTrace(jex.getStackTrace()));
                jAry = null;
            }
        }
        return jAry;
    }

    /**
     * Uses the same index window as buildLogBatch, so it deletes exactly the posted entries only
     * while logs still holds the array that batch was built from.
     */
    private void deleteLogBatch(int batch) {

        int start = batch*10;
        int end = start + 10 - 1;

        for (int i = start; i <= end; i++) {
            if (i >= logs.length) break;
            LogEntry log = logs[i];
            if (!log.delete()) Logger.logWarning(logTag + " TaskSendDeviceLogs", "Unable to delete log msg");
        }
    }

    private void deleteSentLogs() {
        for (LogEntry le : logs) {
            if (!le.delete()) Logger.logWarning(logTag + " TaskSendDeviceLogs", "Unable to delete log msg");
        }
    }

    /**
     * Returns true only when the reply carries a RESULTS array. Callers delete local entries only
     * on true, so any other reply leaves them for a later run.
     */
    private boolean postDeviceLogs(JSONArray logs, Context appContext, String deviceSerial, String androidId) {

        JSONObject data, res;
        boolean blnResult = false;

        try {
            data = new JSONObject();
            data.put("DEVICE_SOFTWARE_VERSION", DeviceInfo.getAppVersion());
            data.put("DEVICE_OS_VERSION", DeviceInfo.getOsVersion());
            data.put("DEVICE_ID", store.getDeviceId());
            data.put("DEVICE_SERIAL_NO", deviceSerial);
            data.put("DEVICE_ANDROID_ID", androidId);
            data.put("DEVICE_TIMESTAMP", DateUtils.format(System.currentTimeMillis(), "yyyyMMddHHmmss"));
            data.put("DEVICE_LOG", logs);


            res = postJson(store.getServerUrl() + appContext.getString(R.string.URL_POSTDEVICE), data.toString());
            if (res != null) {
                if (res.optJSONArray("RESULTS") != null) {
                    blnResult = true;
                } else Logger.logWarning(logTag, "send device logs results array is null");
            } else {
                Logger.logWarning(logTag, "Send device logs returned null");
            }
        } catch (JSONException jex) {
            FirebaseCrashlytics.getInstance().recordException(jex);
            Logger.logFatal(logTag, jex.getMessage());
        }
        return blnResult;
    }

    /**
     * Sends everything currently in logs as a single request.
     */
    private void sendLogs(Context appContext, String deviceSerial, String androidId) {

        JSONArray logs = buildAllLogs();
        if (postDeviceLogs(logs, appContext, deviceSerial, androidId)) {
            deleteSentLogs();
        }
    }

    /**
     * Only positive queue ids are reported to the scheduler. This task passes 2 on completion and
     * 3 when an exception is caught.
     */
    private void reportStatus(Integer status, String details) {
        if (queueId != null) {
            if (queueId > 0) {
                CommandScheduler.failCommand(queueId, status, details);
            }
        }
    }

    @Override
    public void runNetworkTask() {

        String androidId, deviceSerial;

        logs = LogEntry.getAll(AppReve.getInstance2().getLogDatabase());
        // logCount keeps the count from this first read, not from the re-read after batching.
        if (logs != null) logCount = logs.length;

        if ((logs != null) && (logs.length > 0)) {
            try {
                Context appContext = AppReve.getInstance2().getApplicationContext();
                androidId = DeviceInfo.getAndroidId();
                deviceSerial = DeviceInfo.getSerialNumber();

                // send the device logs in batches of ten

                if (logs.length >= 10) {
                    // Integer division counts only full batches. For example, 25 entries give 2
                    // batches (0 to 19), and the other 5 go out through the re-read below.
                    int batches = logs.length / 10;
                    for (int c = 0; c < batches; c++) {
                        JSONArray jAry = buildLogBatch(c);
                        if (postDeviceLogs(jAry, appContext, deviceSerial, androidId)) {
                            deleteLogBatch(c);
                        }
                    }

                    // if anything is left, send that to the portal
                    logs = LogEntry.getAll(AppReve.getInstance2().getLogDatabase());
                    // Only successfully posted batches were deleted, so this re-read holds the
                    // remainder plus any batch whose post failed, all sent in one request.
                    if ((logs != null) && (logs.length > 0)) {
                        sendLogs(appContext, deviceSerial, androidId);
                    }
                } else {
                    // Fewer than ten entries are sent in one request.
                    sendLogs(appContext, deviceSerial, androidId);
                }

                // logCount is non-null here because logs was non-null in this branch.
                Logger.logDebug("TaskSendDeviceLogs", "Processed Logs: " + logCount.toString());

                reportStatus(2, "");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatalDetail(logTag, e.getMessage(), Logger.formatStackTrace(e.getStackTrace()));
                reportStatus(3, "Exception thrown trying to send logs");
            }
        } else {
            Logger.logDebug(logTag, "No logs available to send to portal");
            reportStatus(2, "No logs to send");
        }
    }
}
