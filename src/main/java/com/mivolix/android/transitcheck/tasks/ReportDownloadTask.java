/*
 * Downloads one inspection report from a bundle-supplied URL to a bundle-supplied path and checks
 * the saved size. It then posts a ReportEvent carrying _COMPLETE or _FAILED and the portal id on
 * the default EventBus. Validation failures are thrown as ReportException and reach the same catch
 * block as download errors, so each run posts exactly one event.
 */
package com.mivolix.android.transitcheck.tasks;

import android.os.Bundle;

import com.mivolix.android.transitcheck.support.NetworkUtils;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

import app.task.NetworkTask;
import app.util.Logger;

/**
 * Downloads an inspection report to the given path and checks its size against the expected one.
 */
public class ReportDownloadTask extends NetworkTask {
    private static final String TAG = ReportDownloadTask.class.getSimpleName();
    private final Long portalId;
    private final Long expectedSize;
    private final String url;
    private final String path;

    /**
     * The bundle must be non-null; missing values default to -1 for the id and size and to empty
     * strings for the URL and path.
     */
    public ReportDownloadTask(Bundle bundle) {
        super(bundle, 6);
        portalId = bundle.getLong("PORTAL_ID", -1L);
        expectedSize = bundle.getLong("SIZE", -1L);
        url = bundle.getString("URL", "");
        path = bundle.getString("PATH", "");
    }

    @Override
    public void runNetworkTask() {
        // The connectivity check runs before validation, so an offline run reports Insufficient
        // Network even for an invalid portal id.
        if (!NetworkUtils.isNetworkConnected()) {
            Logger.logInfo(TAG, "Insufficient Network to get report.");
            EventBus.getDefault().post(new ReportEvent("_FAILED", portalId, "Insufficient Network"));
            return;
        }
        try {
            // A negative portal id, including the -1 default, ends the run before anything is
            // downloaded.
            if (portalId < 0L) {
                Logger.logWarning(TAG, "Report has invalid portal id: " + portalId);
                throw new ReportException("Unknown Inspection ID. Cannot retrieve Inspection Report");
            }
            if (url.isEmpty()) {
                Logger.logWarning(TAG, "Report is empty" + portalId);
                throw new ReportException("Report URL is empty. Cannot retrieve Inspection Report for portal ID: " + portalId);
            }
            File file = new File(path);
            File parentFile = file.getParentFile();
            // mkdirs() returns false when the directory already exists, so isDirectory() accepts
            // that case. A path without a parent gives null here, and the resulting exception ends
            // in a _FAILED event.
            if (!parentFile.mkdirs() && !parentFile.isDirectory()) {
                Logger.logWarning(TAG, "Unable to create directory to store Inspection Report");
                throw new ReportException("Unable to create directory to store Inspection Report");
            }
            String tag = TAG;
            Logger.logDebug(tag, "Getting binary");
            Long size = downloadFile(url, file);
            long longValue = size;
            boolean saved = false;
            String message;
            // Size 0 fails. Size 500 saves if the expected size is 500 and fails if it is 480.
            // Size 500 also saves if the expected size is -1.
            if (longValue <= 0L) {
                message = "Invalid report size returned for report:" + portalId;
                Logger.logWarning(tag, message);
            } else if (expectedSize > 0L) {
                // Both are Long objects, so equals() compares their values rather than their
                // references.
                if (size.equals(expectedSize)) {
                    saved = true;
                } else {
                    message = "Report size doesn't match expected report size for report:" + portalId;
                    Logger.logWarning(tag, message);
                }
            } else {
                // No expected size given, so any non-empty download counts as saved
                saved = true;
            }
            EventBus eventBus;
            ReportEvent event;
            if (saved) {
                Logger.logDebug(tag, "Report saved");
                eventBus = EventBus.getDefault();
                event = new ReportEvent("_COMPLETE", portalId, "Inspection Report saved");
            } else {
                Logger.logDebug(tag, "Unable to store requested report");
                eventBus = EventBus.getDefault();
                event = new ReportEvent("_FAILED", portalId, "Failed to store Inspection Report");
            }
            eventBus.post(event);
        } catch (Exception e) {
            // Exceptions here are logged at info level and are not sent to Crashlytics.
            Logger.logInfo(TAG, e.getMessage());
            EventBus.getDefault().post(new ReportEvent("_FAILED", portalId, e.getMessage()));
        }
    }

    public long getPortalId() {
        return portalId;
    }

    class ReportException extends RuntimeException {
        ReportException(String message) {
            super(message);
        }
    }

    public class ReportEvent {
        private final String status;
        private final Long portalId;

        ReportEvent(String status, Long portalId, String message) {
            this.status = status;
            this.portalId = portalId;
        }

        public Long getPortalId() {
            return portalId;
        }

        public String getStatus() {
            return status;
        }
    }
}
