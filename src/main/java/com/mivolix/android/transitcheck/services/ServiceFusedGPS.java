package com.mivolix.android.transitcheck.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.commands.CommandScheduler;
import com.mivolix.android.transitcheck.inspection.GpsPoint;
import com.mivolix.android.transitcheck.inspection.InspectionItem;
import com.mivolix.android.transitcheck.utils.LocationTracker;

import app.core.TransitCheckApplication;
import app.database.ConfigStore;
import app.scheduler.TaskScheduler;
import app.util.DateUtils;
import app.util.Logger;
import app.util.NotificationHelper;

/**
 * Runs continuous fused location updates at the configured interval. It stores each fix and
 * schedules task 21. The intent action selects START, STOP or GPS_LINK.
 */
public class ServiceFusedGPS extends Service implements LocationTracker.LocationListener2 {
    private final static String TAG = ServiceFusedGPS.class.getSimpleName();
    private Boolean running = false;
    private LocationTracker locationHelper;
    private int intervalSeconds = 0;
    private long queueId;

    public class LocalBinder extends Binder {
    }

    private final IBinder binder = new ServiceFusedGPS.LocalBinder();

    private void checkAndStart() {
        ConfigStore cs = new ConfigStore();
        if (cs.getGpsEnabled()) {
            start();
        } else {
            stopSelf();
        }
    }
    private void start() {
        ConfigStore cs = new ConfigStore();
        int newInterval = cs.getGpsInterval();

        // A changed interval builds and starts a new tracker even while running. An unchanged
        // interval while running only reports that GPS is already started.
        if (locationHelper == null || newInterval != intervalSeconds) {
            intervalSeconds = newInterval;
            // The configured interval is in seconds and the tracker takes milliseconds, e.g. 30 s
            // becomes 30000 ms.
            locationHelper = new LocationTracker(AppReve.getInstance().getBaseContext(), this, false, 1000L * intervalSeconds);
        } else {
            if (running) {
                Log.i(TAG, "Already running");
                reportStatus(3, "GPS is already started");
                return;
            }
        }

        startLocationUpdates();
    }

    private void startLocationUpdates() {
        // The running flag and the stored GPS state are set only when the tracker reports a
        // successful start.
        if (locationHelper.startUpdates()) {
            ConfigStore cs = new ConfigStore();
            cs.setGpsRunning(true);
            running = true;

            reportStatus(2, "");
            Log.i(TAG, "GPS Started");
        } else {
            reportStatus(3, "Error starting ServiceFusedGPS");
        }
    }

    private void stop() {
        if (locationHelper != null && running) {
            locationHelper.stopUpdates();
            running = false;

            ConfigStore cs = new ConfigStore();
            cs.setGpsRunning(running);
            Log.i(TAG, "GPS Stopped");
        } else if (!running) {
            Log.i(TAG, "GPS has not been started -- nothing to stop");
        }

        // Success is reported and the service stops even when nothing was running, so a STOP never
        // reports a failure.
        reportStatus(2, "");
        stopSelf();
    }

    // status 2 reports success, status 3 a failure
    private void reportStatus(int status, String message) {
        if (status == 3) {
            Log.e(TAG, message);
        }

        // Results go to the command queue only for a queue id above 0. The value -1, from a
        // missing extra or a null intent, skips reporting.
        if (queueId > 0) {
            CommandScheduler.failCommand(queueId, status, message);
        }
    }

    @Override
    public void onLocation(Location location) {
        if(location != null) {
            long timeInMillis = System.currentTimeMillis();
            InspectionItem.formatTimestamp(System.currentTimeMillis());
            DateUtils.getTimeZoneOffset(location, timeInMillis);
            GpsPoint gpsPointArr = new GpsPoint(AppReve.getInstance().getBackupDatabase(), location.getProvider(), location.getTime(), location.getLongitude(), location.getLatitude(), location.getAltitude(), location.getAccuracy(), location.getSpeed(), location.getBearing());
            if(!gpsPointArr.storeRow()){
                Logger.logWarning(TAG + " ServiceFusedGPS", "Unable to store GPS data");
            }

            // Every stored fix schedules task 21 right away, whether or not the row was stored.
            TransitCheckApplication.getInstance().getAppSession().scheduleImmediate(TaskFactory.createTask(21, new Bundle()), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        ConfigStore cs = new ConfigStore();
        intervalSeconds = cs.getGpsInterval();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a service started in the background must call startForeground promptly.
            // 1337 is this service's notification id.
            startForeground(1337, NotificationHelper.createGpsNotification(this));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");

        // A null intent, as on a system restart of a sticky service, is treated as START with no
        // queue id. An intent without an action is treated as STOP.
        String command = "START";
        if (intent == null) {
            queueId = -1;
        } else {
            queueId = intent.getLongExtra("queue_id", -1);

            if (intent.getAction() != null) {
                command = intent.getAction();
            } else {
                command = "STOP";
            }
        }

        // Either fine or coarse location permission is enough here.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            reportStatus(3, "GPS Permissions not granted");
            return START_NOT_STICKY;
        }

        int result = START_NOT_STICKY;

        try {
            switch (command) {
                case "START":
                    start();
                    // Only a START that returns normally makes the service sticky. If start()
                    // throws, the result stays START_NOT_STICKY.
                    result = START_STICKY;
                    break;
                case "STOP":
                    stop();
                    break;
                case "GPS_LINK":
                    checkAndStart();
                    break;
                default:
                    reportStatus(3, "Invalid intent action");
                    break;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG, ex.getMessage());

            reportStatus(3, ex.getMessage());
        }

        return result;
    }
}
