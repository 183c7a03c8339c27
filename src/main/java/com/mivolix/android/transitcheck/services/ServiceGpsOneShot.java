package com.mivolix.android.transitcheck.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.commands.CommandScheduler;
import com.mivolix.android.transitcheck.receivers.ReceiverGps;

import app.util.Logger;

/**
 * Asks the GPS provider for a single fix, delivered as a broadcast to ReceiverGps.
 */
public class ServiceGpsOneShot extends Service {
    private final static String TAG = ServiceGpsOneShot.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        requestSingleLocation(intent);
        // With START_NOT_STICKY the system does not restart this service with a null intent.
        // requestSingleLocation reads that intent directly.
        return START_NOT_STICKY;
    }

    private void requestSingleLocation(Intent intent) {
        Long queueId = intent.getLongExtra("queue_id", -1);

        // Only fine location permission is accepted here, unlike the continuous services.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Logger.logWarning(TAG, "PERMISSIONS ARE NEEDED TO RUN GPS.");

            if (queueId > 0) {
                CommandScheduler.failCommand(queueId, 3, "Invalid id passed to service");
            }
            return;
        }

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            Intent intentGps = new Intent(this, ReceiverGps.class);
            // When the boolean extra is true the verify-time action is used, otherwise the
            // one-shot action. ReceiverGps tells the two apart by action.
            intentGps.setAction(intent.getBooleanExtra("com.mivolix.android.transitcheck.GPS_ACTION_VERIFY_TIME", false) ? "com.mivolix.android.transitcheck.GPS_ACTION_VERIFY_TIME" : "com.mivolix.android.transitcheck.GPS_ACTION_ONE_SHOT");
            intentGps.putExtra("GPS_SEND", "GPS_SENDONE");
            intentGps.putExtra("queue_id", intent.getLongExtra("queue_id", -1));
            intentGps.putExtra("command_id", intent.getLongExtra("command_id", -1));

            // FLAG_ONE_SHOT lets this PendingIntent be sent only once. ServiceGpsOneShotOreo uses
            // the same request code 7401202.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 7401202, intentGps,
                    PendingIntent.FLAG_ONE_SHOT);

            // Without a LocationManager nothing is requested and nothing is reported to the queue.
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
