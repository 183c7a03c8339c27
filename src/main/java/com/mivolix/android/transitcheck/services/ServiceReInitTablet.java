package com.mivolix.android.transitcheck.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.activities.ActivityInit;
import com.mivolix.android.transitcheck.inspection.DbSchemaUpgrader;

import app.core.TransitCheckApplication;
import app.database.ConfigStore;
import app.scheduler.TaskScheduler;
import app.util.Logger;
import app.util.PrefsStore;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Deletes local files and databases, then relaunches ActivityInit with the previously saved init
 * key.
 */
public class ServiceReInitTablet extends Service {
    private final static String TAG = ServiceReInitTablet.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Keeps plain files whose names start with "DbLogs". Directories are handled by
     * directoryFilter.
     */
    private final FilenameFilter fileFilter =  (dir, name) -> {
        File f = new File(dir, name);

        return (!name.startsWith("DbLogs") && !f.isDirectory());
    };

    private final FilenameFilter directoryFilter =  (dir, name) -> {
        File f = new File(dir, name);

        return (f.isDirectory());
    };

    private void clearDirectory(File dir) {
        if (dir != null && dir.isDirectory()) {
            Logger.logDebug(TAG, "Deleting Files In: " + dir.getName());
            File[] files = dir.listFiles(fileFilter);
            File[] directories = dir.listFiles(directoryFilter);

            for (File f : files) {
                Logger.logDebug(TAG, "Deleting File: " + f.getName());
                boolean deleted = f.delete();

                if (!deleted) {
                    Logger.logWarning(TAG, "unable to delete file: " + f.getName());
                }
            }

            for (File d : directories) {
                // Each subdirectory is emptied first because File.delete fails on a non-empty
                // directory. A subdirectory still holding DbLogs files stays and logs a warning.
                if (d.isDirectory()) {
                    clearDirectory(d);

                    boolean deleted = d.delete();

                    if (!deleted) {
                        Logger.logWarning(TAG, "unable to delete directory: " + d.getName());
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ConfigStore cs = new ConfigStore();
        // The init key is read before the databases are cleared so it can be handed to
        // ActivityInit.
        String initKey = cs.getInitKey();
        // Only a FORCE_INIT above 0 is forwarded, always as 1. The default is -1.
        int forceInit = intent.getIntExtra("FORCE_INIT", -1);

        try {
            AppReve.getInstance().getTaskScheduler().cancelAll(false);
            AppReve.getInstance().getTaskScheduler().scheduleImmediate(TaskFactory.createTask(25, new Bundle()), TaskScheduler.ScheduleMode.TRANSIT_CHECK);

            Logger.logInfo(TAG, "Processing Re-Init Command...");
            PrefsStore.remove("SYNCROMATICS");

            // tell open activities to finish
            Intent finishIntent = new Intent("com.mivolix.android.transitcheck.FINISH");
            sendBroadcast(finishIntent);

            // delete the files, except those starting with "DbLogs"
            clearDirectory(getExternalFilesDir(null));
            SystemClock.sleep(1000);

            DbSchemaUpgrader dbSchemaUpgrader = DbSchemaUpgrader.getInstance();
            // Clearing and then upgrading leaves empty databases on the current schema.
            dbSchemaUpgrader.clearAllDbs();
            dbSchemaUpgrader.upgradeDbs();

            // The task tables are cleared on a separate thread. ActivityInit is started without
            // waiting for it to finish.
            Thread clearData = new Thread(() -> {
                TransitCheckApplication.getInstance().getAppDatabase().taskDao().deleteAll();
                TransitCheckApplication.getInstance().getAppDatabase().taskResultDao().deleteAll();
            });
            clearData.start();

            Intent i = new Intent(this, ActivityInit.class);
            i.putExtra("init_key", initKey);

            if (forceInit > 0) {
                i.putExtra("FORCE_INIT", 1);
            }

            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG, ex.getMessage());
        }

        return START_NOT_STICKY;
    }
}
