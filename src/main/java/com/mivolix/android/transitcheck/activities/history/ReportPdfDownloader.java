/*
 * Downloads the PDF for the report held in the options and records the outcome on that row. The
 * constructor registers on EventBus, posts 10 and starts task 6 on a new thread with the portal
 * id, expected size, URL and target path. ReportEvents for this portal id set the file state, post
 * 13 or 14, unregister and pass 1 or 0 to the callback.
 */
package com.mivolix.android.transitcheck.activities.history;

import android.os.Bundle;

import com.mivolix.android.transitcheck.inspection.InspectionHistoryReport;
import com.mivolix.android.transitcheck.inspection.ReportHistoryOfflineDao;
import com.mivolix.android.transitcheck.services.TaskFactory;
import com.mivolix.android.transitcheck.tasks.ReportDownloadTask;

import app.util.Logger;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReportPdfDownloader extends ReportHistoryWorker {

    private final DownloadCallback callback;
    private final InspectionHistoryReport report;
    private static final String TAG = "h";

    public interface DownloadCallback {
        void onResult(int result);
    }

    /**
     * The options must already carry a report; its fields are read at once to start the download.
     */
    ReportPdfDownloader(HistoryManagerOptions options, DownloadCallback callback) {
        super(options);
        this.callback = callback;
        report = this.options.getReportHistory();
        getStatusOptions();
    }

    private void getStatusOptions() {
        reporter.postReport(10, report.getPortalId(), report.getOfflineId());

        Bundle options = new Bundle();
        options.putLong("PORTAL_ID", report.getPortalId());
        options.putLong("SIZE", report.getFileSize());
        options.putString("URL", report.getFileUrl());
        options.putString("PATH", report.getPath());

        (new Thread(TaskFactory.createTask(6, options))).start();
    }

    // result: 1 = download complete, 0 = download failed
    private void postMaintenance(int result) {
        // A completed download sets FILE_STATE_UPLOADING, which openReport treats as a PDF on
        // disk.
        if (result == 1) {
            report.setFileState(InspectionHistoryReport.FILE_STATE_UPLOADING);
        }
        if (result == 0) {
            // A failed download falls back by origin: a row with a positive offline id returns to
            // STORED, while portal-only rows, whose offline id is -1 from the sync, return to NEW.
            final Integer state = (report.getOfflineId() > 0) ?
                    InspectionHistoryReport.FILE_STATE_STORED :
                    InspectionHistoryReport.FILE_STATE_NEW;
            report.setFileState(state);
        }
        // A failed store posts 12. Only after a successful store of a completed download is the
        // matching offline report removed, so a store failure keeps the offline copy.
        if (!report.store()) {
            reporter.postReport(12, report.getPortalId(), report.getOfflineId());
        } else if (result == 1
                && ReportHistoryOfflineDao.isOfflineReportStored(database, report.getOfflineId())
        ) {
            if (!ReportHistoryOfflineDao.clearOfflineReportById(database, report.getOfflineId())) {
                Logger.logInfo(TAG, "Unable to delete offline report after storing PDF for the inspection id: " + report.getOfflineId());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ReportDownloadTask.ReportEvent event) {
        // Every live downloader receives every report's event; only its own report's counts.
        if (event.getPortalId() != report.getPortalId().longValue()) {
            return;
        }
        String status = event.getStatus();
        int result;

        switch (status) {
            case "_COMPLETE":  // Report has been downloaded.
                result = 1;
                postMaintenance(result);
                reporter.postReport(13, report.getPortalId(), report.getOfflineId());
                break;
            case "_FAILED":  // There was a problem during download.
                result = 0;
                postMaintenance(result);
                reporter.postReport(14, report.getPortalId(), report.getOfflineId());
                break;
            default:
                // Statuses other than _COMPLETE and _FAILED return early, leaving the downloader
                // registered for its final event.
                return;
        }

        getReportHistory();

        callback.onResult(result);
    }


}
