/*
 * A base for report-history workers that wait on EventBus events. It holds the options, their
 * EventPublisher, the database and a context, and it registers each new instance on the default
 * EventBus in its constructor. It also offers JSON parsing, plus getReportHistory, which
 * unregisters the instance; subclasses call it once their final event is handled.
 */
package com.mivolix.android.transitcheck.activities.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

import app.util.Logger;

class ReportHistoryWorker {

    final HistoryManagerOptions options;
    final Context context;
    final SQLiteDatabase database;
    final EventPublisher reporter;
    private static final String TAG = "g";

    ReportHistoryWorker(HistoryManagerOptions options) {
        this.options = options;
        reporter = this.options.getStatusOptions();
        database = AppReve.getInstance2().getDatabase();
        context = AppReve.getInstance2().getBaseContext();
        // EventBus rejects a registered object that has no @Subscribe methods, so only subclasses
        // that declare one can be constructed.
        EventBus.getDefault().register(this);
    }

    /**
     * Returns null, after recording the exception, for text that is not a JSON array.
     */
    JSONArray parseJsonArray(String newData) {
        JSONArray json;
        try {
            json = new JSONArray(newData);
        } catch (JSONException exc) {
            FirebaseCrashlytics.getInstance().recordException(exc);
            Logger.logFatal(TAG, exc.getMessage());
            json = null;
        }
        return json;
    }

    void getReportHistory() {
        EventBus.getDefault().unregister(this);
    }
}
