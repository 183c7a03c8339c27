package com.mivolix.android.transitcheck.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.commands.CommandScheduler;
import com.mivolix.android.transitcheck.receivers.ReceiverGps;
import com.mivolix.android.transitcheck.utils.LocationTracker;

import app.scheduler.TaskScheduler;
import app.task.Task;
import app.util.Logger;

import org.json.JSONObject;

/**
 * Gets one location through the fused tracker when Google Play services are available. Otherwise
 * it asks LocationManager for a single GPS update.
 */
public class ServiceGpsOneShotOreo extends JobIntentService implements LocationTracker.LocationListener2 {
    private final static String TAG = ServiceGpsOneShotOreo.class.getSimpleName();
    private LocationTracker locationHelper;
    /**
     * These fields are set by each work item and read later in onLocation, so a newer work item
     * overwrites them.
     */
    private Long queueId = -1L;
    private String action = "";

    public static void startOneShot(Context context, Intent intent) {
        // JobIntentService requires every enqueue for this class to use the same job id, here 1.
        JobIntentService.enqueueWork(context, ServiceGpsOneShotOreo.class,1, intent);
    }

    /**
     * This path picks verify-time from the incoming intent's action. The LocationManager path uses
     * the boolean extra instead.
     */
    @Override
    public void onLocation(Location location) {
        // this will be triggered by the LocationTracker when it has an updated location
        if (location != null) {
            // the request was made to verify the time
            if ((action != null) && action.matches("com.mivolix.android.transitcheck.GPS_ACTION_VERIFY_TIME")) {
                Bundle b = new Bundle();
                b.putDouble("GPS_LATITUDE", location.getLatitude());
                b.putDouble("GPS_LONGITUDE", location.getLongitude());
                TaskScheduler taskScheduler = AppReve.getInstance().getTaskScheduler();
                Task task = TaskFactory.createTask(32, b);
                taskScheduler.scheduleImmediate(task, TaskScheduler.ScheduleMode.TRANSIT_CHECK);
            } else if (location.getAccuracy() > 0) {
                Logger.logDebug(TAG, "Sending GPS Location");
                Bundle b = new Bundle();
                JSONObject oLocation = ReceiverGps.buildLocationJson(location);

                // If the JSON cannot be built, only a warning is logged and no task is scheduled.
                if (oLocation == null) {
                    Logger.logWarning(TAG, "Unable to create JSON Object to send gps one shot");
                } else {
                    b.putString("LOCATION", oLocation.toString());
                    b.putLong("queue_id", queueId);
                    b.putString("GPS_SEND", "GPS_SENDONE");

                    TaskScheduler taskScheduler = AppReve.getInstance().getTaskScheduler();
                    Task task = TaskFactory.createTask(9, b);
                    taskScheduler.scheduleImmediate(task, TaskScheduler.ScheduleMode.TRANSIT_CHECK);
                }
            }

            // Updates stop after the first non-null fix, whichever branch ran and whether anything
            // was sent.
            locationHelper.stopUpdates();
        }
    }

    private void requestOneShotLocation(Intent intent) {
        // The action may be null, e.g. for the empty intent from FCMMessagingService. onLocation
        // checks for null.
        queueId = intent.getLongExtra("queue_id", -1);
        action = intent.getAction();

        // Only fine location permission is accepted.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Logger.logWarning(TAG, "PERMISSIONS ARE NEEDED TO RUN GPS.");

            if (queueId > 0) {
                CommandScheduler.failCommand(queueId, 3, "Invalid id passed to service");
            }
            return;
        }

        // use the fused location tracker when Google Play services are available, else the LocationManager
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            // Requests updates at 1000 ms. onLocation stops them after the first fix.
            locationHelper = new LocationTracker(AppReve.getInstance().getBaseContext(), this, true, 1000L);
            if (!locationHelper.startUpdates()) {
                // Failures are reported only for a queue id above 0.
                if (queueId > 0) {
                    CommandScheduler.failCommand(queueId, 3, "Error starting FusedGPSService");
                }
            }
        } else {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            try {
                Intent intentGps = new Intent(this, ReceiverGps.class);
                // if there is an intent extra meaning we need a verification location, then the intention action is to get time
                // otherwise, its the normal intention - ACTION_ONE_SHOT
                intentGps.setAction(intent.getBooleanExtra("com.mivolix.android.transitcheck.GPS_ACTION_VERIFY_TIME", false) ? "com.mivolix.android.transitcheck.GPS_ACTION_VERIFY_TIME" : "com.mivolix.android.transitcheck.GPS_ACTION_ONE_SHOT");
                intentGps.putExtra("GPS_SEND", "GPS_SENDONE");
                intentGps.putExtra("queue_id", intent.getLongExtra("queue_id", -1));
                intentGps.putExtra("command_id", intent.getLongExtra("command_id", -1));

                // Uses the same request code and FLAG_ONE_SHOT as ServiceGpsOneShot.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 7401202, intentGps,
                        PendingIntent.FLAG_ONE_SHOT);

                if (locationManager != null) {
                    try {
                        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, pendingIntent);
                    } catch (IllegalArgumentException | SecurityException e) {
                        if (queueId > 0) {
                            CommandScheduler.failCommand(queueId, 3, "Exception thrown requesting single update");
                        }
                        FirebaseCrashlytics.getInstance().recordException(e);
                        Logger.logFatal(TAG, e.getMessage());
                    }
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(TAG, "Cannot retrieve single location from GPS.");
            }
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        requestOneShotLocation(intent);
    }
}
