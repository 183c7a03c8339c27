/*
 * Runnable that starts the service described by the wrapped Intent through the application
 * instance. Any exception is recorded and logged instead of escaping to the thread that runs it.
 */
package com.mivolix.android.transitcheck.tasks;

import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;

import app.util.Logger;

public class IntentTaskRequest implements Runnable {

    private static final String TAG = IntentTaskRequest.class.getSimpleName();
    private final Intent intent;

    public IntentTaskRequest(Intent intent) {
        this.intent = intent;
    }

    @Override
    public void run() {

        try {
            AppReve app = AppReve.getInstance2();
            app.startService(this.intent);

        } catch (Exception ex) {

            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG, ex.getMessage());
        }

    }
}
