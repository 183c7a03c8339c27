/*
 * Fetches a list of inspections from the web service path given in the bundle and reports each
 * stage through TaskEvent posts on the default EventBus. runNetworkTask first posts a progress
 * event. It then calls fetchInspectionList, which requests the base URL joined with the stored
 * path and posts either an update carrying the INSPECTIONS array as JSON text or a failure event.
 * A completion event follows only when an array came back. The uri field, set once in the
 * constructor, is the only state the two methods share.
 */
package com.mivolix.android.transitcheck.tasks;

import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.task.NetworkTask;
import app.util.Logger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class InspectionListTask extends NetworkTask {
    private static final String TAG = InspectionListTask.class.getSimpleName();
    private String uri;

    public InspectionListTask(Bundle bundle)
    {
        super(bundle, 7);

        // A null bundle is rejected only after super has already received it; an empty bundle
        // passes this check and is caught by the URI check below.
        if (bundle == null)
            throw new InvalidBundleException("Bundle cannot be null and cannot be empty.");

        // Defaults to the empty string, so a missing key reaches the isEmpty test instead of
        // leaving a null that would be concatenated into the request URL later.
        this.uri = bundle.getString("URI", "");
        if (this.uri.isEmpty())
            throw new InvalidBundleException("Bundle must include VID.");
    }

    private JSONArray fetchInspectionList() {
        JSONArray list = null;

        try {
            // The path is appended to the base URL as is, with no separator added between them.
            JSONObject json = fetchJson(this.store.getBaseUrl() + uri);

            // A null response logs a warning and posts a failure event, and the task
            // posts no completion.
            if (json != null) {
                JSONArray inspections = json.optJSONArray("INSPECTIONS");

                if (inspections != null) {
                    EventBus.getDefault().post(new TaskEvent("_UPDATE", inspections.toString()));
                } else {
                    Logger.logWarning(TAG, "Invalid PDFList returned by the webservice");
                    EventBus.getDefault().post(new TaskEvent("_FAILED", "Error getting list"));
                }

                // Null when INSPECTIONS is absent or not an array, and that null keeps
                // runNetworkTask from posting completion.
                list = inspections;
            } else {
                Logger.logWarning(TAG, "TaskGetReportHistory json PDFList is null");
                EventBus.getDefault().post(new TaskEvent("_FAILED", "Error getting list"));
            }

        } catch (Exception ex) {
            // Any exception from the fetch or parsing ends up here; list stays null, so the
            // failure event is not followed by a completion.
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG + " getPdfList()", ex.getMessage());
            EventBus.getDefault().post(new TaskEvent("_FAILED", "Error getting list: " + ex.getMessage()));
        }

        return list;
    }

    @Override
    public void runNetworkTask() {
        EventBus.getDefault().post(new TaskEvent("_PROGRESS", "Attempting to retrieve history info"));

        JSONArray TStemplates = fetchInspectionList();

        if (TStemplates != null) {
            EventBus.getDefault().post(new TaskEvent("_COMPLETE", "COMPLETE"));
        }
    }

    /**
     * RuntimeException thrown when the Bundle provided to the task is missing or invalid.
     */
    class InvalidBundleException extends RuntimeException {
        InvalidBundleException(String msg) {
            super(msg);
        }
    }

    /**
     * The fields are assigned crosswise in the constructor and read back crosswise by the getters,
     * so getType returns the first constructor argument and getMessage the second;
     * TaskEvent("_UPDATE", json) gives getType "_UPDATE" and getMessage json.
     */
    public class TaskEvent {

        private final String message;
        private final String type;


        TaskEvent(String message, String type)
        {
            this.message = type;
            this.type = message;
        }

        public String getType() {
            return message;
        }

        public String getMessage() {
            return type;
        }
    }
}
