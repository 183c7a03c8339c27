package app.task;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.core.TransitCheckApplication;
import app.database.ConfigStore;
import app.util.Logger;

/**
 * A unit of work run by the TaskScheduler (or a plain Thread). The type is the code each subclass
 * passes to its super constructor; TaskFactory and the schedule policies key on it.
 */
public abstract class Task implements Runnable {
    private static final String TAG = "Task";

    private final int type;
    protected Bundle bundle;
    /** The inspection database (DbInspection) unless the task sets another. */
    protected SQLiteDatabase database;
    protected ConfigStore store;
    /** The portal command id from "queue_id", -1 when the task was not started by a command. */
    protected Long queueId;

    public Task(Bundle bundle, int type) {
        this.bundle = bundle;
        this.type = type;
        this.queueId = bundle != null ? bundle.getLong("queue_id", -1L) : -1L;
        this.store = new ConfigStore();
        TransitCheckApplication app = TransitCheckApplication.getInstance();
        this.database = app != null ? app.getBackupDatabase() : null;
    }

    public abstract void runTask();

    @Override
    public void run() {
        try {
            runTask();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatalDetail(TAG + " " + getClass().getSimpleName(), e.getMessage(), stackTraceToString(e.getStackTrace()));
        }
    }

    public int getType() {
        return type;
    }

    public long getQueueId() {
        return queueId;
    }

    public static String stackTraceToString(StackTraceElement[] trace) {
        return Logger.formatStackTrace(trace);
    }
}
