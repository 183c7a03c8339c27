/*
 * Fetches report history from the portal for one vehicle or one report and turns the returned JSON
 * into InspectionHistoryReport rows. The constructor, through ReportHistoryWorker, registers on
 * EventBus before the task is scheduled, so no event from that task is missed. It then posts 0,
 * loads the vehicle's sync status row and schedules task 7 with the built URL. Batches arrive as
 * _UPDATE events and are merged into the table. _COMPLETE or _FAILED updates the sync status,
 * unregisters and hands 1 or 0 to the callback.
 */
package com.mivolix.android.transitcheck.activities.history;

import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.InspectionHistoryReport;
import com.mivolix.android.transitcheck.inspection.ReportHistoryVehicleDao;
import com.mivolix.android.transitcheck.services.TaskFactory;
import com.mivolix.android.transitcheck.tasks.InspectionListTask;

import app.scheduler.TaskScheduler;
import app.util.DateUtils;
import app.util.Logger;

import java.io.File;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportHistorySync extends ReportHistoryWorker {

    public interface SyncCallback {
        void onSyncResult(int result);
    }

    private static final String TAG = "i";
    private final SyncCallback callback;
    private final ReportHistoryVehicleDao syncStatus;

    ReportHistorySync(HistoryManagerOptions options, SyncCallback callback) {
        super(options);
        this.callback = callback;
        reporter.postReportHistory(0, null);
        syncStatus = ReportHistoryVehicleDao.getVehicle(database, options.getVehicle().getVehicleId());
        getSyncType();
    }

    /**
     * Builds the request URL from string resources by replacing placeholders. SYNC_ALL puts the
     * vehicle id in place of URL_SUB1 and template id 14 in place of URL_SUB2; SYNC_INDIVIDUAL
     * puts the options' report portal id in place of URL_SUB1; MAINTENANCE returns an empty
     * string. If a replacement throws, for example on a null id, the exception is recorded and the
     * partly replaced URL is still returned.
     */
    private String getStatusOptions() {
        String url = "";

        String placeHolder = context.getString(R.string.URL_SUB1);
        String placeHolder2 = context.getString(R.string.URL_SUB2);

        switch (options.getMode()) {
            case SYNC_ALL:
                url = context.getString(R.string.URL_GETHISTORY);

                int templateId = 14;
                try {
                    url = url.replace(placeHolder, options.getVehicle().getVehicleId().toString());
                    url = url.replace(placeHolder2, String.valueOf(templateId));
                } catch (Exception exc) {
                    FirebaseCrashlytics.getInstance().recordException(exc);
                    Logger.logFatal(TAG, exc.getMessage());
                }
                break;
            case SYNC_INDIVIDUAL:
                url = context.getString(R.string.URL_GETINDIVIDIUALHISTORY);
                try {
                    url = url.replace(placeHolder, options.getReportHistory().getPortalId().toString());
                } catch (Exception exc) {
                    FirebaseCrashlytics.getInstance().recordException(exc);
                    Logger.logFatal(TAG, exc.getMessage());
                }
                break;
            case MAINTENANCE:
                break;
        }
        return url;
    }

    private void getSyncType() {
        String url = getStatusOptions();
        Bundle options = new Bundle();
        options.putString("URI", url);

        // Task 7 receives the URL under the key URI; its results come back as events to
        // onMessageEvent.
        AppReve.getInstance2().getTaskScheduler().schedule(TaskFactory.createTask(7, options), 3L, TaskScheduler.ScheduleMode.TRANSIT_CHECK);
    }

    private void storeReport(InspectionHistoryReport report) {
        // In SYNC_INDIVIDUAL mode the options are repointed at this record, so later users of the
        // options see the record as stored.
        if (options.getMode().equals(ReportHistoryManager.SyncMode.SYNC_INDIVIDUAL)) {
            options.setReportHistory(report);
        }

        if (!report.store()) {
            reporter.postReportHistory(3, null);
        }
    }

    /**
     * Each JSON object becomes a FILE_STATE_NEW row with offline id -1, and missing fields take
     * the defaults given. A non-object entry posts 2. A null array, which parseJsonArray returns
     * on bad JSON, is skipped.
     */
    private void processReports(JSONArray json) {
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                JSONObject element = json.optJSONObject(i);
                if (element != null) {
                    InspectionHistoryReport report = new InspectionHistoryReport(database);

                    int vehicleId = element.optInt("VEHICLE_ID", -1);
                    String fileUrl = element.optString("INSPECTION_URL", "");
                    // org.json's optString returns the text "null" for a JSON null, so that text
                    // is turned back into an empty URL.
                    if (fileUrl.equals("null")) {
                        fileUrl = "";
                    }
                    Long portalId = element.optLong("INSPECTION_ID", -1);
                    String userName = element.optString("STAFF_NAME", "NO_USER");
                    String inspTimestamp = element.optString("INSPECTION_BEGIN_TS", "NO_START");
                    String startTimestamp = DateUtils.parseDefault(inspTimestamp).toString();
                    String result = element.optString("INSPECTION_RESULT_ABBR", "");
                    Long fileSize = element.optLong("INSPECTION_URL_BYTES", -1);
                    String templateName = element.optString("INSPECTION_TEMPLATE_NAME", "N/A");
                    // The local path is derived before anything is downloaded, so it matches what
                    // ReportFiles.hasReportFile checks later; a missing VEHICLE_ID puts it under
                    // folder -1.
                    String path = ReportFiles.getReportFile(String.valueOf(vehicleId), String.valueOf(portalId)).getPath();

                    int staffId = element.optInt("STAFF_ID", -1);
                    report.setVehicleId(vehicleId);
                    report.setFileUrl(fileUrl);
                    report.setPortalId(portalId.intValue());
                    report.setOfflineId(-1);
                    report.setUser(userName);
                    report.setStartTs(startTimestamp);
                    report.setResult(result);
                    report.setFileSize(fileSize.intValue());
                    report.setPath(path);
                    report.setTemplateName(templateName);
                    report.setUserId(staffId);
                    report.setFileState(InspectionHistoryReport.FILE_STATE_NEW);

                    // No file url and no size: the portal has not produced the PDF yet
                    if (fileUrl.equals("") && fileSize == -1) {
                        // Both conditions must hold: an entry with a URL but size -1, or a size
                        // but an empty URL, is still saved.
                        reporter.postReportHistory(1, portalId);
                        Logger.logInfo(TAG, "Report history not ready to be downloaded: " + portalId);
                    } else {
                        saveReportRecord(report);
                    }
                } else {
                    reporter.postReportHistory(2, null);
                }
            }
        }
    }

    /**
     * Merges one portal entry with any row already stored under its portal id. With the same URL
     * and size nothing changes. If they changed and there is no local PDF yet, the old row keeps
     * its state and path but takes the new URL and size. If they changed and a PDF exists, the
     * stale file and row are removed and the new NEW row replaces them. For example, an old size
     * of 48000, a new size of 51000 and a PDF on disk ends with the file deleted and the row
     * stored as NEW.
     */
    private void saveReportRecord(InspectionHistoryReport report) {
        InspectionHistoryReport oldReport = InspectionHistoryReport.getReportByPortalId(database, report.getPortalId());
        if (oldReport != null) {
            if (!oldReport.getFileUrl().equals(report.getFileUrl())
                    || !oldReport.getFileSize().equals(report.getFileSize())
            ) {
                File file = new File(oldReport.getPath());
                // Existence is checked at the ReportFiles path for the old row's vehicle and
                // portal id, while the file deleted below is the row's stored path; for rows whose
                // path came from ReportFiles the two are the same.
                if (!ReportFiles.hasReportFile(String.valueOf(oldReport.getVehicleId()), String.valueOf(oldReport.getPortalId()))) {
                    oldReport.setFileUrl(report.getFileUrl());
                    oldReport.setFileSize(report.getFileSize());
                    storeReport(oldReport);
                    return;
                } else {
                    ReportFiles.deleteFile(file);
                    InspectionHistoryReport.clearReportByPortalId(database, oldReport.getPortalId());
                }
            } else {
                return;
            }
        }
        storeReport(report);
    }

    // result: 1 = sync complete, 0 = sync failed
    private void updateSyncStatus(int result) {
        // With no status row for the vehicle, nothing is recorded. Result 1 stores the current
        // time in milliseconds as text and STATE_DONE; 0 stores STATE_ACTIVE; any other value only
        // re-stores the row. A failed store posts 4.
        if (syncStatus == null) {
            return;
        }
        if (result == 1) {
            syncStatus.setLastUpdateTs(String.valueOf(System.currentTimeMillis()));
            syncStatus.setReportsState(ReportHistoryVehicleDao.STATE_DONE);
        }

        if (result == 0) {
            syncStatus.setReportsState(ReportHistoryVehicleDao.STATE_ACTIVE);
        }

        if (!syncStatus.storeRow()) {
            reporter.postReportHistory(4, null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(InspectionListTask.TaskEvent event) {
        int result;

        String type = event.getMessage();
        // Unknown messages are ignored, and the worker stays registered.
        switch (type) {
            case "_UPDATE":
                JSONArray reports = parseJsonArray(event.getType());
                processReports(reports);
                break;
            case "_COMPLETE":
                result = 1;
                updateSyncStatus(result);
                reporter.postReportHistory(5, null);
                // The status row and event 5 are written first, then the worker unregisters before
                // the callback, so events from later tasks no longer reach this instance.
                getReportHistory();
                callback.onSyncResult(result);
                break;
            case "_FAILED":
                result = 0;
                updateSyncStatus(result);
                reporter.postReportHistory(6, null);
                getReportHistory();
                callback.onSyncResult(result);
                break;
        }
    }
}
