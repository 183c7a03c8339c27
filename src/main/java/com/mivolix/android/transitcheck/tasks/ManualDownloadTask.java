/*
 * Downloads the manual from the bundle's URL into manual.pdf under the app's external files
 * directory. It then posts a ManualEvent with _COMPLETE or _FAILED on the default EventBus. Every
 * path through runNetworkTask(), exceptions included, posts exactly one event.
 */
package com.mivolix.android.transitcheck.tasks;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

import app.task.NetworkTask;
import app.util.Logger;

/**
 * Downloads the Transit Check manual into the app's external files directory and posts the result on the event bus.
 */
public class ManualDownloadTask extends NetworkTask {
    private static final String TAG = ManualDownloadTask.class.getSimpleName();
    /**
     * Stays null when the task gets no bundle; runNetworkTask() then throws on isEmpty(), and the
     * catch block posts a _FAILED event.
     */
    private String url = null;

    public ManualDownloadTask(Bundle bundle) {
        super(bundle, 5);
        if (bundle != null) {
            url = bundle.getString("URL", "");
        }
    }

    @Override
    public void runNetworkTask() {
        try {
            if (url.isEmpty()) {
                Logger.logWarning(TAG, "Empty URL provided");
                throw new ManualException("Unknown URL for Manual.  Cannot retrieve Transit Check Manual");
            }
            Context applicationContext = AppReve.getInstance().getApplicationContext();
            File file = new File(applicationContext.getExternalFilesDir(null), "manual.pdf");
            EventBus eventBus;
            ManualEvent event;
            // The manual counts as stored only when downloadFile() reports more than zero bytes.
            if (downloadFile(url, file) > 0L) {
                eventBus = EventBus.getDefault();
                event = new ManualEvent("_COMPLETE", "Manual saved.");
            } else {
                Logger.logWarning(TAG, "Invalid size returned, unable to store manual.");
                eventBus = EventBus.getDefault();
                event = new ManualEvent("_FAILED", "Failed to store Manual");
            }
            eventBus.post(event);
        } catch (Exception e) {
            // Any exception, including the ManualException for an empty URL, is recorded, logged
            // and posted as _FAILED with its message.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logError(TAG, e.getMessage());
            EventBus.getDefault().post(new ManualEvent("_FAILED", e.getMessage()));
        }
    }

    class ManualException extends RuntimeException {
        ManualException(String message) {
            super(message);
        }
    }

    class ManualEvent {
        ManualEvent(String status, String message) {}
    }
}
