package com.mivolix.android.transitcheck.receivers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.GpsPoint;
import com.mivolix.android.transitcheck.services.ServiceGps;
import com.mivolix.android.transitcheck.services.TaskFactory;

import app.core.TransitCheckApplication;
import app.scheduler.TaskScheduler;
import app.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiverGps extends BroadcastReceiver {

    private static final String TAG = ReceiverGps.class.getSimpleName();

    public static JSONObject buildLocationJson(Location location) {
        Context context =  AppReve.getInstance().getApplicationContext();

        JSONObject json = new JSONObject();
        try {
            json.put(context.getString(R.string.JSON_LAT), location.getLatitude());
            json.put(context.getString(R.string.JSON_LNG), location.getLongitude());
            json.put(context.getString(R.string.JSON_ALT), location.getAltitude());
            json.put(context.getString(R.string.JSON_ACC), location.getAccuracy());
            json.put(context.getString(R.string.JSON_SPD), location.getSpeed());
            json.put(context.getString(R.string.JSON_BRG), location.getBearing());

            return json;
        } catch (JSONException jx) {
            FirebaseCrashlytics.getInstance().recordException(jx);
            Logger.logFatalDetail(TAG, jx.getMessage(), Logger.formatStackTrace(jx.getStackTrace()));
        }
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            Location location = null;
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            long queueId = intent.getLongExtra("queue_id", -1L);

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return;

            if (action == null)
                return;

            if (action.matches("android.location.PROVIDERS_CHANGED")) {
                if (manager != null && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Intent commandIntent = new Intent(context, ServiceGps.class);
                    commandIntent.setAction("STOP");
                    context.startService(commandIntent);
                }
            } else if (action.matches("com.mivolix.android.transitcheck.GPS_ACTION")) {
                if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED) && intent.getExtras() != null) {
                    location = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
                    Logger.logDebug(TAG, "Location part of Intent");
                }

                if (location != null) {
                    Logger.logDebug(TAG, "Storing GPS Location");
                    boolean stored = new GpsPoint(
                            AppReve.getInstance().getBackupDatabase(),
                            location.getProvider(),
                            location.getTime(),
                            location.getLongitude(),
                            location.getLatitude(),
                            location.getAltitude(),
                            location.getAccuracy(),
                            location.getSpeed(),
                            location.getBearing()).storeRow();
                    if (!stored) {
                        Logger.logWarning(TAG + " ReceiverGPS", "Unable to store GPS data");
                    }

                    TransitCheckApplication.getInstance().getAppSession().scheduleImmediate(
                            TaskFactory.createTask(21, new Bundle()),
                            TaskScheduler.ScheduleMode.TRANSIT_CHECK);
                }
            } else if (action.matches("com.mivolix.android.transitcheck.GPS_ACTION_ONE_SHOT")) {
                if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED) && intent.getExtras() != null) {
                    location = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
                    Logger.logDebug(TAG, "Location part of Intent");
                }

                if (location != null && location.getAccuracy() > 0.0f) {
                    Logger.logDebug(TAG, "Sending GPS Location");

                    Bundle data = new Bundle();
                    JSONObject locationData = buildLocationJson(location);
                    if (locationData != null) {
                        data.putString("LOCATION", locationData.toString());
                        data.putLong("queue_id", queueId);
                        data.putString("GPS_SEND", "GPS_SENDONE");
                    } else {
                        Logger.logWarning(TAG, "Unable to create JSON Object to send gps one shot");
                        return;
                    }

                    AppReve.getInstance().getAppSession().scheduleImmediate(
                            TaskFactory.createTask(9, data),
                            TaskScheduler.ScheduleMode.TRANSIT_CHECK);
                }
            } else if (action.matches("com.mivolix.android.transitcheck.GPS_ACTION_VERIFY_TIME")) {
                if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED) && intent.getExtras() != null) {
                    location = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
                    Logger.logDebug(TAG, "Location part of Intent");
                }

                if (location != null) {
                    Bundle data = new Bundle();
                    data.putDouble("GPS_LATITUDE", location.getLatitude());
                    data.putDouble("GPS_LONGITUDE", location.getLongitude());
                    AppReve.getInstance().getAppSession().scheduleImmediate(
                            TaskFactory.createTask(32, data), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
                } else {
                    Logger.logInfo(TAG, "Location returned null by the receiver");
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG, ex.getMessage());
        }
    }
}
