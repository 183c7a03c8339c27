/*
 * Carries out queued remote commands and periodic checks for the app. Each command method loads a
 * Command record by id, reads its value or JSON options, and changes configuration, services or
 * scheduled tasks. It then reports a final status through CommandScheduler.failCommand: status 2
 * on the paths that finish, and status 3 with a reason otherwise. Work is handed off either as
 * service intents, chosen by SDK level, or as TaskFactory tasks queued on the shared
 * TaskScheduler. Recurring jobs also get RecurringTask rows that later scheduling reads back. The
 * verify methods use RefreshThrottle keys so they only schedule work when their key is stale.
 */
package com.mivolix.android.transitcheck.commands;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.activities.history.HistoryManagerOptions;
import com.mivolix.android.transitcheck.activities.history.ReportHistoryManager;
import com.mivolix.android.transitcheck.inspection.Command;
import com.mivolix.android.transitcheck.inspection.RecurringTask;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.tasks.IntentTaskRequest;
import com.mivolix.android.transitcheck.services.ServiceFusedGPS;
import com.mivolix.android.transitcheck.services.ServiceGps;
import com.mivolix.android.transitcheck.services.ServiceGpsOneShot;
import com.mivolix.android.transitcheck.services.ServiceGpsOneShotOreo;
import com.mivolix.android.transitcheck.services.ServiceReInitTablet;
import com.mivolix.android.transitcheck.services.TaskFactory;
import com.mivolix.android.transitcheck.usb_card_reader.services.USBReaderService;

import com.mivolix.core.db.room.FailedDeltaDao;

import app.core.TransitCheckApplication;
import app.database.ConfigStore;
import app.scheduler.TaskScheduler;
import app.util.Logger;
import app.util.RefreshThrottle;

import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class CommandHandler {
    /**
     * Log tag for every message here; some calls append the method name after a space.
     */
    private final static String TAG = "c";

    /**
     * Reads the download URL from the command value and the options from its JSON. It queues task
     * 22 with URL, target FILE, expected SIZE and the command id as queue_id, and reports no
     * status itself unless something throws. A missing command makes the call do nothing.
     */
    public static void downloadApk(long cmdId) {
        Command command = loadCommand(cmdId);
        if(command != null) {
            try {
                Context context = AppReve.getInstance().getApplicationContext();
                JSONObject jsonOpt = new JSONObject(command.getJson());
                String url = command.getValue();
                // installApk reads the same OPT_VALUE_1 key with the same default, so both
                // commands meet at the same file when neither sets it.
                String filename = jsonOpt.optString("OPT_VALUE_1", "transitcheck.apk");
                // -1 is passed through when the options give no size.
                long size = jsonOpt.optLong("OPT_VALUE_3", -1);
                // A name such as "../x.apk" makes resolveInFolder throw IOException, which the
                // catch below turns into status 3.
                File outputfile = resolveInFolder(context.getExternalFilesDir(null), filename);
                Bundle extras = new Bundle();
                extras.putString("URL", url);
                extras.putString("FILE", outputfile.getAbsolutePath());
                extras.putLong("SIZE", size);
                extras.putLong("queue_id", command.getCommandId());
                AppReve.getInstance().getTaskScheduler().scheduleTask(TaskFactory.createTask(22, extras), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
            } catch(Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logError(TAG, "Error downloading APK: " + ex.getMessage());
                CommandScheduler.failCommand(command.getCommandId(), 3, "Exception during download");
            }
        }
    }

    /**
     * Saves the command value as the init key, then queues a forced ServiceReInitTablet run
     * through IntentTaskRequest. When the key cannot be saved, only status 3 is reported and
     * nothing is scheduled.
     */
    public static void startTabletInit(long cmdId) {
        Command command = loadCommand(cmdId);
        Context context = AppReve.getInstance().getApplicationContext();

        if(command != null) {
            ConfigStore config = new ConfigStore();
            boolean result = config.setInitKey(command.getValue());
            Long id = command.getCommandId();
            if(result) {
                // Status 2 is reported before the re-init is queued, so the command counts as done
                // whether or not the service later runs.
                CommandScheduler.failCommand(id, 2, "");
                Intent intent = new Intent(context, ServiceReInitTablet.class);
                intent.putExtra("FORCE_INIT", 1);
                IntentTaskRequest taskRequest = new IntentTaskRequest(intent);
                AppReve.getInstance().getTaskScheduler().scheduleRequest(taskRequest, 10);
            } else  {
                CommandScheduler.failCommand(id, 3, "Unable to save init key");
            }
        }
    }

    /**
     * Builds the file under base and accepts it only if its canonical path lies strictly inside
     * the canonical base. Canonicalising resolves ".." and symlinks first, so "sub/../a.apk"
     * passes and "../a.apk" throws.
     */
    private static File resolveInFolder(File base, String name) throws IOException {
        File file = new File(base, name);
        // A null base, as getExternalFilesDir returns when storage is unavailable, makes new
        // File(base, name) plain relative, and the working directory becomes the root checked
        // against.
        File root = (base != null ? base : new File("")).getCanonicalFile();
        // The separator is appended so that a sibling such as "/data/files2/a" does not pass as
        // inside "/data/files". It also means a name resolving to the folder itself, such as ".",
        // is rejected.
        if (!file.getCanonicalPath().startsWith(root.getPath() + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /**
     * Returns null when no command has this id, logging it at info level. Every caller treats null
     * as nothing to do and reports no status.
     */
    private static Command loadCommand(long id) {
        Command command = null;
        try {
            command = new Command(AppReve.getInstance().getDatabase(), id);
        } catch (Command.CommandNotFoundException e) {
            Logger.logInfo(TAG, "Unable to load command with id: " + id);
        }
        return command;
    }

    /**
     * Installs a previously downloaded APK from the app's external files folder. Missing file, a
     * version not higher than the installed one, no installer activity, and any exception each end
     * in status 3. Status 2 only means the installer was opened, not that installation finished.
     */
    public static void installApk(long cmdId) {
        Command command = loadCommand(cmdId);
        if(command != null) {
            try {
                Context context = AppReve.getInstance().getApplicationContext();
                String jsonOpt = command.getJson();

                JSONObject jsonObject = new JSONObject(jsonOpt);
                String filename = jsonObject.optString("OPT_VALUE_1", "transitcheck.apk");
                File outputfile = resolveInFolder(context.getExternalFilesDir(null), filename);

                PackageManager packageManager = context.getPackageManager();
                if (outputfile.exists()) {
                    // getPackageArchiveInfo returns null for a file it cannot parse; the
                    // dereference below then throws, and the outer catch reports status 3.
                    PackageInfo packageInfo = packageManager.getPackageArchiveInfo(outputfile.getAbsolutePath(), 0);
                    PackageInfo installedPackageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

                    //bail if download file version is not greater
                    if (packageInfo.versionCode <= installedPackageInfo.versionCode) {
                        Logger.logWarning(TAG, "Cannot install APK because file versions are not incremental.");
                        CommandScheduler.failCommand(command.getCommandId(), 3, "apk version < current version");
                        return;
                    }

                    //continue with installation
                    Uri apkUri;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        apkUri = Uri.fromFile(outputfile);
                    } else {
                        // Uri.fromFile throws FileUriExposedException on Android 7.0+
                        Context appContext = TransitCheckApplication.getInstance().getApplicationContext();
                        // getUriForFile throws when no provider with the package name plus
                        // ".provider" authority is configured for this file. The outer catch then
                        // reports status 3.
                        apkUri = androidx.core.content.FileProvider.getUriForFile(appContext,
                                        appContext.getPackageName() + ".provider", outputfile);
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(apkUri, "application/vnd.android.package-archive");
                    // NEW_TASK is required because the activity is started from an application
                    // context, not from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        CommandScheduler.failCommand(command.getCommandId(), 3, "Unable to start install");
                        Logger.logError(TAG, e.getMessage());
                        return;
                    }
                    CommandScheduler.failCommand(command.getCommandId(), 2, "");
                } else {
                    Logger.logWarning(TAG, "Cannot install APK because file does not exist. Download file first.");
                    CommandScheduler.failCommand(command.getCommandId(), 3, "APK file does not exist");
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logError(TAG, "Cannot install APK: " + ex.getMessage());
                CommandScheduler.failCommand(command.getCommandId(), 3, "Exception during install");
            }
        }
    }

    /**
     * Returns early unless RefreshThrottle key 1 is stale. Otherwise it loads the last inspected
     * vehicle from ConfigStore and runs ReportHistoryManager in MAINTENANCE mode for it. When no
     * vehicle id is stored or it fails to load, only a debug line is logged. All exceptions are
     * recorded and logged, never rethrown.
     */
    public static void runHistoryMaintenance() {
        try {
            if(!RefreshThrottle.isStale(1)) {
                return;
            }

            ConfigStore config = new ConfigStore();
            Vehicle vehicle = null;
            boolean loaded = false;

            Integer vehicleId = config.getLastInspVehicle();
            if (vehicleId != null) {
                vehicle = new Vehicle(AppReve.getInstance().getDatabase());
                loaded = vehicle.loadById(vehicleId);
            }

            if (loaded) {
                Logger.logInfo(TAG, "Processing report maintenance due to reached time limit");
                HistoryManagerOptions options = new HistoryManagerOptions(ReportHistoryManager.SyncMode.MAINTENANCE);
                options.setupMaintenance(vehicle);
                (new ReportHistoryManager(options)).start2();
            } else {
                Logger.logDebug(TAG + " performHistoryReportMaintenance", "No vehicle exists to perform report history maintenance on");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logError(TAG + " performHistoryReportMaintenance", e.getMessage());
        }
    }

    /**
     * Deletes every failed-delta row. An empty table (0 deleted) still reports status 2; only a
     * negative count or a missing DAO reports status 3.
     */
    public static void resetFailedDeltas(long cmdId) {
        Command command = loadCommand(cmdId);

        if(command != null) {
            FailedDeltaDao dao = TransitCheckApplication.getInstance().getAppDatabase().getFailedDeltaDao();
            if (dao != null) {
                int deleted = dao.deleteAll();
                Long id = command.getCommandId();
                if (deleted < 0) {
                    Logger.logInfo(TAG + " resetFailedDeltas", "Unable to delete failed deltas");
                    CommandScheduler.failCommand(id, 3, "Failed deleting items");
                } else {
                    CommandScheduler.failCommand(id, 2, "");
                }
            } else {
                CommandScheduler.failCommand(command.getCommandId(), 3, "Issues with database");
            }
        }
    }

    /**
     * The command id is optional: zero or negative ids leave queue_id out of the intent. On Oreo
     * and later the start is delegated to ServiceGpsOneShotOreo.startOneShot; earlier versions
     * start ServiceGpsOneShot directly.
     */
    public static void startGpsOneShot(long cmdId) {
        Context context = AppReve.getInstance().getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent();
            if(cmdId > 0) {
                intent.putExtra("queue_id", cmdId);
            }
            ServiceGpsOneShotOreo.startOneShot(context, intent);
        } else {
            Intent intent = new Intent(context, ServiceGpsOneShot.class);
            if(cmdId > 0) {
                intent.putExtra("queue_id", cmdId);
            }
            context.startService(intent);
        }
    }

    /**
     * Queues task 18 and then task 21, both with the same bundle. The bundle carries queue_id only
     * for positive command ids, and no status is reported here.
     */
    public static void sendLocationTasks(long cmdId) {
        TaskScheduler scheduler = AppReve.getInstance().getTaskScheduler();
        Bundle bundle = new Bundle();

        if(cmdId > 0) {
            bundle.putLong("queue_id", cmdId);
        }
        scheduler.scheduleTask(TaskFactory.createTask(18, bundle), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
        scheduler.scheduleTask(TaskFactory.createTask(21, bundle), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
    }

    /**
     * Parses the command value as an interval and clamps it to 1..120, so "0" becomes 1 and "500"
     * becomes 120. A non-numeric value throws NumberFormatException, which is caught and reported
     * as status 3.
     */
    public static void updateGpsInterval(long cmdId) {
        Command command = loadCommand(cmdId);

        if(command != null) {
            Context context = AppReve.getInstance().getApplicationContext();
            ConfigStore config = new ConfigStore();

            try {
                int gpsInterval = Integer.valueOf(command.getValue());
                if (gpsInterval < 1) {
                    gpsInterval = 1;
                }

                if (gpsInterval > 120) {
                    gpsInterval = 120;
                }

                Long id = command.getCommandId();
                // An unchanged interval skips saving and restarting but still reports status 2.
                if(gpsInterval != config.getGpsInterval().intValue()) {
                    boolean success = config.setGpsInterval(gpsInterval);
                    if (!success) {
                        CommandScheduler.failCommand(command.getCommandId(), 3, "Unable to update config");
                        return;
                    }

                    // The GPS service is stopped and started again only when it is marked running;
                    // otherwise only the stored value changes. Passing -1 leaves queue_id out of
                    // those service intents.
                    if (config.getGpsRunning() == true) {
                        stopGpsService(-1);
                        startGpsService(-1);
                    }
                }
                CommandScheduler.failCommand(id, 2, "");
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logError(TAG, "Unable to process GPS Interval Command: " + ex.getMessage());
                CommandScheduler.failCommand(command.getCommandId(), 3, "Exception thrown");
            }
        }
    }

    /**
     * Clamps the count to 1..5 (9 becomes 5, 0 becomes 1) and stores it through
     * setCurrentLogLevel. It reports nothing and ignores the save result.
     */
    public static void setRetryCount(int retryCount) {
        ConfigStore config = new ConfigStore();
        int maxRetry = retryCount > 5 ? 5 : retryCount;
        if (maxRetry < 1) {
            maxRetry = 1;
        }

        config.setCurrentLogLevel(maxRetry);
    }

    /**
     * Applies the same 1..5 clamp to the command value and reports status 2 or 3 depending on
     * whether the save worked. A non-numeric value throws NumberFormatException out of this method
     * before any status is reported.
     */
    public static void applyRetryCommand(long cmdId) {
        Command command = loadCommand(cmdId);

        if(command != null) {
            ConfigStore config = new ConfigStore();
            int retryCount = Integer.valueOf(command.getValue());
            if (retryCount < 1) {
                retryCount = 1;
            }
            int maxRetry = retryCount > 5 ? 5 : retryCount;
            boolean success = config.setCurrentLogLevel(maxRetry);

            Integer status = 3;
            String description = "Unable to update config";

            if (success) {
                status = 2;
                description = "";
            }

            CommandScheduler.failCommand(command.getCommandId(), status, description);
        }
    }

    public static void toggleLongPolling(long cmdId) {
        Command command = loadCommand(cmdId);

        if(command != null) {
            ConfigStore config = new ConfigStore();
            Long id = command.getCommandId();
            boolean success = false;

            String currentValue = config.getValue("LONGPOLLING");
            String value = command.getValue();

            // A value equal to the stored LONGPOLLING option changes nothing and falls through to
            // status 2.
            if(!currentValue.equals(value)) {
                // Because of &&, the option is only saved once the value is known to be "0" or
                // "1". So other values are never written, and a failed save falls into the
                // "Invalid value" branch.
                if (value.equals("0") && config.setOption("LONGPOLLING", value) == true) {
                    //attempt to disable
                    success = stopLongPolling();
                    if (!success) {
                        CommandScheduler.failCommand(id, 3, "Unable to stop long polling");
                        return;
                    }
                } else if (value.equals("1") && config.setOption("LONGPOLLING", value) == true) {
                    success = ensureLongPollingTask();
                    if (!success) {
                        CommandScheduler.failCommand(id, 3, "Unable to start long polling");
                        return;
                    }
                } else {
                    CommandScheduler.failCommand(id, 3, "Invalid value provided: " + value);
                    return;
                }
            }

            CommandScheduler.failCommand(id, 2, "");
        }
    }

    /**
     * Reads a period in minutes from the command, clamps it to 1..120, and rebuilds recurring task
     * 99 with that period in seconds. For example, 5 gives 300. A non-numeric value throws before
     * anything is cancelled.
     */
    public static void resetTaskMaster(long cmdId) {
        Command command = loadCommand(cmdId);

        if(command != null) {
            TaskScheduler scheduler = AppReve.getInstance().getTaskScheduler();
            SQLiteDatabase db = AppReve.getInstance().getDatabase();

            int val = Integer.valueOf(command.getValue());
            if (val < 1) {
                val = 1;
            }

            if (val > 120) {
                val = 120;
            }

            // Cancelling every scheduled 99 job first leaves the scheduler list empty, which is
            // what lets ensureTaskMasterTask schedule again below.
            ArrayList<TaskScheduler.RecurringJob> tasks = scheduler.getRecurringTasks(99);
            scheduler.cancelTasks(tasks);
            boolean success = RecurringTask.deleteByTaskId(db, 99);
            if(!success)
                Logger.logWarning(TAG + " TaskMasterHelper", "Unable to clear all tasks by type");

            // The record is built before ensureTaskMasterTask runs, because that method takes the
            // period from the task 99 record instead of its 300 default. A failed delete above is
            // only logged and does not stop this.
            new RecurringTask(db, 0, 99, val * 60);

            // Its result is ignored, so status 2 is reported even if scheduling fails.
            ensureTaskMasterTask();

            CommandScheduler.failCommand(command.getCommandId(), 2, "");
        }
    }

    /**
     * Queues one immediate task 19 when the LONGPOLLING option is empty or below 1, or when no
     * recurring 19 job exists. An empty option counts as 0, and a non-numeric option throws
     * NumberFormatException.
     */
    public static void ensureLongPolling() {
        ConfigStore config = new ConfigStore();
        TaskScheduler scheduler = AppReve.getInstance().getTaskScheduler();
        String longPolling = config.getValue("LONGPOLLING");

        //Start long polling if necessary
        if(((!longPolling.isEmpty() ? Integer.valueOf(longPolling) : 0) < 1) || scheduler.getRecurringTasks(19).isEmpty())
            AppReve.getInstance().getTaskScheduler().scheduleTask(TaskFactory.createTask(19, new Bundle()), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
    }

    /**
     * Tries to make task 99 recurring. If that fails, it queues a single run of task 99 with the
     * same START_REASON instead. The long-polling check runs in both cases, and its result is not
     * used.
     */
    public static void startTaskMaster() {
        boolean success = ensureTaskMasterTask();
        if (!success) {
            Bundle extras = new Bundle();
            extras.putInt("START_REASON", 15);
            AppReve.getInstance().getTaskScheduler().scheduleTask(TaskFactory.createTask(99, extras), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
        }
        ensureLongPollingTask();
    }

    /**
     * Marks GPS enabled before sending START to the fused or the plain GPS service, picked by Play
     * Services availability, with queue_id only for positive ids. It then schedules task 21 to
     * recur every 60 * 3 = 180, the same units as the 300 that ensureTaskMasterTask marks as five
     * minutes, so three minutes. stopGpsService cancels those 21 jobs.
     */
    public static void startGpsService(long cmdId) {
        TaskScheduler scheduler = AppReve.getInstance().getTaskScheduler();

        final Context context = AppReve.getInstance().getApplicationContext();
        ConfigStore config = new ConfigStore();
        config.setGpsEnabled(true);
        Intent intent = new Intent();

        if(cmdId > 0) {
            intent.putExtra("queue_id", cmdId);
        }

        Class<?> serviceClass;
        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // 0 means Play Services are available
        if(availability == 0)
            serviceClass = ServiceFusedGPS.class;
        else
            serviceClass = ServiceGps.class;

        intent.setClass(context, serviceClass);
        intent.setAction("START");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }

        Bundle extras = new Bundle();
        extras.putBoolean("REBUILD_VC", true);
        scheduler.scheduleRecurring(TaskFactory.createTask(21, extras), 60 * 3, 97L);
    }

    /**
     * Schedules recurring task 19 every 45 only when the LONGPOLLING option is above 0 and no 19
     * job is scheduled. It also creates a record only if none exists. It returns false only when
     * that scheduling fails, so a disabled option or an existing job both return true. An empty
     * option counts as 0.
     */
    private static boolean ensureLongPollingTask() {
        ConfigStore config = new ConfigStore();
        final TaskScheduler scheduler = AppReve.getInstance().getTaskScheduler();
        final SQLiteDatabase db = AppReve.getInstance().getDatabase();
        Integer taskId = 19;

        ArrayList<TaskScheduler.RecurringJob> taskers = scheduler.getRecurringTasks(19);
        RecurringTask task = RecurringTask.getByTaskId(db, taskId);
        String longPollingValue = config.getValue("LONGPOLLING");
        int longpolling = !longPollingValue.isEmpty() ? Integer.valueOf(longPollingValue) : 0;
        boolean quit = false;

        if(longpolling > 0 && taskers.isEmpty()) {
            long period = 45;
            Bundle bundle = new Bundle();
            bundle.putBoolean("REBUILD_VC", true);
            boolean success = scheduler.scheduleRecurring(TaskFactory.createTask(taskId, bundle), period, 0L);
            if (!success) {
                Logger.logWarning(TAG, "UNABLE TO START RECURRING LONGPOLLING TASK");
                quit = true;
            } else {
                if (task == null) {
                    task = new RecurringTask(db, 1, 19, period);
                }
            }
        }

        if (quit == true) {
            return false;
        }

        return true;
    }

    /**
     * Schedules task 99 as recurring only when the scheduler has none, passing START_REASON 15 and
     * REBUILD_VC. The period is taken from the stored record, or 300 when no record exists, and a
     * record is created only after a successful schedule with no record present. It returns true
     * when a job already exists.
     */
    private static boolean ensureTaskMasterTask() {
        final SQLiteDatabase db = AppReve.getInstance().getDatabase();
        final TaskScheduler scheduler = AppReve.getInstance().getTaskScheduler();
        Integer taskId = 99;
        ArrayList<TaskScheduler.RecurringJob> tasks = scheduler.getRecurringTasks(99);
        RecurringTask task = RecurringTask.getByTaskId(db, taskId);
        boolean success = true;

        if(tasks == null || tasks.isEmpty()) {
            long period = 300; //5 minutes
            if(task != null) {
                period = task.getPeriod();
            }

            Bundle bundle = new Bundle();
            bundle.putInt("START_REASON", 15);
            bundle.putBoolean("REBUILD_VC", true);

            success = scheduler.scheduleRecurring(TaskFactory.createTask(taskId, bundle), period, 0L);
            if (!success) {
                Logger.logWarning(TAG, "UNABLE TO START TASKMASTER AS RECURRING TASK");
                success = false;
            } else {
                if (task == null) {
                    task = new RecurringTask(db, 0, 99, period);
                }
            }
        }
        return success;
    }

    /**
     * Marks the USB NFC reader enabled and sends START to USBReaderService, using a foreground
     * start on Oreo and later. It returns the intent that was sent.
     */
    public static Intent startUsbReader() {
        final Context context = AppReve.getInstance().getApplicationContext();
        ConfigStore config = new ConfigStore();
        config.setUsbNfcReaderEnabled(true);
        Intent intent = new Intent();

        intent.setClass(context, USBReaderService.class);
        intent.setAction("START");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }

        return intent;
    }

    /**
     * Mirrors startGpsService: it marks GPS disabled and sends STOP to whichever service current
     * Play Services availability selects. On Oreo and later, STOP also goes through
     * startForegroundService. It finally cancels every recurring task 21 job.
     */
    public static void stopGpsService(long cmdId) {
        TaskScheduler scheduler = AppReve.getInstance().getTaskScheduler();
        final Context context = AppReve.getInstance().getApplicationContext();
        ConfigStore config = new ConfigStore();
        config.setGpsEnabled(false);
        Intent intent = new Intent();
        if(cmdId > 0) {
            intent.putExtra("queue_id", cmdId);
        }

        Class<?> serviceClass;

        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // 0 means Play Services are available
        if(availability == 0)
            serviceClass = ServiceFusedGPS.class;
        else
            serviceClass = ServiceGps.class;

        intent.setClass(context, serviceClass);
        intent.setAction("STOP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }

        ArrayList<TaskScheduler.RecurringJob> locationTasks = scheduler.getRecurringTasks(21);
        scheduler.cancelTasks(locationTasks);

    }

    /**
     * Cancels all scheduled 19 jobs and deletes the task 19 record. It returns false only when a
     * record exists and its delete fails; the cancellation itself is not checked.
     */
    private static boolean stopLongPolling() {
        final TaskScheduler scheduler = AppReve.getInstance().getTaskScheduler();
        final SQLiteDatabase db = AppReve.getInstance().getDatabase();
        ArrayList<TaskScheduler.RecurringJob> taskers = scheduler.getRecurringTasks(19);
        RecurringTask task = RecurringTask.getByTaskId(db, 19);
        boolean success = true;

        scheduler.cancelTasks(taskers);
        if(task != null && !task.delete()) {
            success = false;
            Logger.logWarning(TAG, "Unable to remove long polling command from db");
        }

        return success;
    }

    /**
     * Marks the USB NFC reader disabled and sends STOP to USBReaderService, using a foreground
     * start on Oreo and later, like startUsbReader.
     */
    public static void stopUsbReader() {
        final Context context = AppReve.getInstance().getApplicationContext();
        ConfigStore config = new ConfigStore();
        config.setUsbNfcReaderEnabled(false);
        Intent intent = new Intent();

        intent.setClass(context, USBReaderService.class);
        intent.setAction("STOP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * When throttle key 4 is stale, queues task 17 with a delay of 45 instead of running it at
     * once.
     */
    public static void verifyDbIfDue() {
        if (RefreshThrottle.isStale(4)) {
            Logger.logInfo(TAG, "Processing verify db due to reached time limit");
            AppReve.getInstance().getTaskScheduler().scheduleDelayed(TaskFactory.createTask(17, new Bundle()), 45, TaskScheduler.ScheduleMode.TRANSIT_CHECK);
        }
    }

    /**
     * When throttle key 6 is stale, queues task 33 immediately.
     */
    public static void verifyImagesDelta() {
        if (RefreshThrottle.isStale(6)) {
            Logger.logInfo(TAG, "Processing verify images delta due to reached time limit");
            AppReve.getInstance().getTaskScheduler().scheduleTask(TaskFactory.createTask(33, new Bundle()), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
        }
    }

    /**
     * Queues task 23 at most once per call and never while an immediate 23 is already pending.
     * When failed deltas exist it skips the throttle; otherwise it runs only when throttle key 5
     * is stale. Any exception is logged at info level and nothing is scheduled.
     */
    public static void verifyManualDbDelta() {
        boolean schedule = false;
        try {
            FailedDeltaDao dao = TransitCheckApplication.getInstance().getAppDatabase().getFailedDeltaDao();
            TaskScheduler scheduler = AppReve.getInstance().getTaskScheduler();

            // With pending failed deltas, the throttle key is not consulted at all.
            if(dao != null && dao.getAll().size() > 0) {
                //Item in DB needing delta processed
                ArrayList<TaskScheduler.ScheduledTask> submitted = scheduler.getImmediateTasksOfTypes(23);
                schedule = submitted.isEmpty();
            } else if(RefreshThrottle.isStale(5)) {
                Logger.logInfo(TAG, "Processing manual db delta due to reached time limit");
                ArrayList<TaskScheduler.ScheduledTask> submitted = scheduler.getImmediateTasksOfTypes(23);
                schedule = submitted.isEmpty();
            }
        } catch (Exception e) {
            Logger.logInfo(TAG + " verifyManualDbDelta", "Exception during verifyManualDbDelta");
            return;
        }

        if(schedule) {
            Bundle extras = new Bundle();
            AppReve.getInstance().getTaskScheduler().scheduleTask(TaskFactory.createTask(23, extras), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
        }
    }

    /**
     * When throttle key 7 is stale, queues task 37 immediately.
     */
    public static void verifyVersionNumbers() {
        if (RefreshThrottle.isStale(7)) {
            Logger.logInfo(TAG, "Processing verify version numbers due to reached time limit");
            AppReve.getInstance().getTaskScheduler().scheduleTask(TaskFactory.createTask(37, new Bundle()), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
        }
    }
}
