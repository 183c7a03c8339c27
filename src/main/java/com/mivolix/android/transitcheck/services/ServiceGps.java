package com.mivolix.android.transitcheck.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.commands.CommandScheduler;
import com.mivolix.android.transitcheck.receivers.ReceiverGps;

import app.database.ConfigStore;
import app.util.Logger;
import app.util.NotificationHelper;

/**
 * Requests GPS-provider updates from LocationManager, delivered as broadcasts to ReceiverGps
 * through a PendingIntent.
 */
public class ServiceGps extends Service {
    private final static String TAG = ServiceGps.class.getSimpleName();
    private long queueId;
    private Boolean running;
    private PendingIntent pendingIntent;

    public class LocalBinder extends Binder {
    }

    private final IBinder binder = new ServiceGps.LocalBinder();

    private void startGpsUpdates() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        ConfigStore cs = new ConfigStore();
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Updates are requested only when this instance is not already running. Otherwise a
        // failure is reported.
        if (!running) {
            Intent intent = new Intent(this, ReceiverGps.class);
            intent.setAction("com.mivolix.android.transitcheck.GPS_ACTION");

            // A PendingIntent still held from an earlier request is unregistered first. The 2 s
            // sleep blocks the calling thread, which for onStartCommand is the main thread.
            if (pendingIntent != null) {
                if (locationManager != null) {
                    locationManager.removeUpdates(pendingIntent);
                }
                SystemClock.sleep(2000L);
            }

            // Request code 7865732, the ReceiverGps component and the GPS_ACTION action identify
            // this PendingIntent. STOP rebuilds it from the same values so removeUpdates matches
            // it.
            pendingIntent = PendingIntent.getBroadcast(this, 7865732, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            //Get the GPS interval from the config table. It is in seconds, and we have to make it milliseconds.
            long intervalMillis = cs.getGpsInterval() * 1000L;

            if (locationManager == null) {
                reportStatus(3, "Location manager is null");
                Logger.logInfo(TAG, "Unable to requestLocationUpdates due to null locationManager");
                return;
            }
            try {
                // 0.3f is the minimum distance in metres between updates.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMillis, 0.3f, pendingIntent);
                //If the location manager has not thrown an error, record in the config table that the GPS is running.
                cs.setGpsRunning(true);
                running = true;
            } catch (IllegalArgumentException | SecurityException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG, e.getMessage());
                reportStatus(3, "Starting GPS Exception");

                return;
            }
            reportStatus(2, "");
        } else {
            reportStatus(3, "GPS is already started");
        }
    }

    // status 2 reports success, status 3 a failure
    private void reportStatus(int status, String message) {
        if (queueId > 0) {
            CommandScheduler.failCommand(queueId, status, message);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "Service onCreate");
        running = false;
        pendingIntent = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the service must go foreground promptly. 123456 is this service's
            // notification id.
            startForeground(123456, NotificationHelper.createGpsNotification(this));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "Service onStart");

        // Starts sticky by default. A null intent, as on a system restart, does nothing and
        // returns START_NOT_STICKY.
        int result = START_STICKY;
        if (intent != null) {
            String action = "";
            // Each start command replaces queueId, so results are reported against the latest
            // command only.
            queueId = intent.getLongExtra("queue_id", -1);

            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (queueId > 0) {
                    CommandScheduler.failCommand(queueId, 3, "GPS Permissions not granted");
                }
                Logger.logWarning(TAG, "PERMISSIONS ARE NEEDED TO RUN GPS.");
                result = START_NOT_STICKY;
                return result;
            }

            try {
                ConfigStore cs = new ConfigStore();
                // An intent with no action, or with an unrecognised one, does nothing and still
                // returns START_STICKY.
                if (intent.getAction() != null) {
                    action = intent.getAction();
                    // matches() with a plain literal succeeds only when the whole action equals
                    // "STOP".
                    if (action.matches("STOP")) {
                        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                        Intent intentGps = new Intent(this, ReceiverGps.class);
                        intentGps.setAction("com.mivolix.android.transitcheck.GPS_ACTION");

                        // pending intent has to be the same one as for starting updates
                        if (pendingIntent == null) {
                            // After a restart the field is null. A PendingIntent built from
                            // identical values still cancels the earlier registration.
                            pendingIntent = PendingIntent.getBroadcast(this, 7865732, intentGps,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                        }

                        if (locationManager != null) {
                            locationManager.removeUpdates(pendingIntent);
                        }
                        //If the service is stopping, then it is not running, so set running to false.
                        cs.setGpsRunning(false);
                        pendingIntent = null;
                        running = false;
                        // STOP does not call stopSelf. It only keeps the system from recreating
                        // the service.
                        result = START_NOT_STICKY;

                        reportStatus(2, "");
                    } else if (action.matches("START")) {
                        startGpsUpdates();
                    } else if (action.matches("GPS_LINK")) {
                        // GPS_LINK starts updates only when GPS is enabled in the config.
                        // Otherwise the service stops itself.
                        if (new ConfigStore().getGpsEnabled()) {
                            startGpsUpdates();
                        } else {
                            result = START_NOT_STICKY;
                            stopSelf();
                        }
                    }
                }
            } catch (Exception ex) {
                // Exceptions are only logged. Nothing is reported to the command queue and the
                // result stays as set before the throw.
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(TAG, ex.getMessage());
            }
        } else {
            result = START_NOT_STICKY;
        }

        return result;
    }
}
