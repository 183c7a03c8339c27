/*
 * Wraps the fused location provider. The constructor builds one LocationRequest and one
 * LocationCallback. startUpdates registers them on the main looper after a coarse-location
 * permission check, and stopUpdates removes that same callback. Every Location in each result is
 * passed to LocationListener2 in order.
 */
package com.mivolix.android.transitcheck.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.Logger;

public class LocationTracker {
    private static final String TAG = "e";

    private final Context context;

    private final FusedLocationProviderClient locationClient;
    /**
     * Kept as a field because removeLocationUpdates must receive the same callback instance that
     * was registered.
     */
    private final LocationCallback locationCallback;
    private LocationRequest locationRequest;


    public interface LocationListener2 {
        void onLocation(Location location);
    }

    private final LocationListener2 listener;

    public LocationTracker(Context context, LocationListener2 listener, boolean highAccuracy, long updateIntervalMs) {
        this.context = context;
        this.listener = listener;

        configureRequest(highAccuracy, updateIntervalMs);

        locationClient = LocationServices.getFusedLocationProviderClient(context);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                if (result == null) {
                    return;
                }
                for (Location location : result.getLocations()) {
                    LocationTracker.this.listener.onLocation(location);
                }
            }
        };
    }

    private void configureRequest(boolean highAccuracy, long updateIntervalMs) {
        // The interval and the fastest interval both equal updateIntervalMs, and the priority is
        // always high accuracy. The highAccuracy flag only limits the request to a single update.
        // For example, (true, 1000) yields one fix, while (false, 1000) yields a fix about every
        // second.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(updateIntervalMs);
        locationRequest.setFastestInterval(updateIntervalMs);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        if (highAccuracy) {
            locationRequest.setNumUpdates(1);
        }
    }

    public boolean startUpdates() {
        // Only coarse permission is checked, and a missing grant returns false without asking for
        // it.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
            return true;
        }
        catch (IllegalArgumentException | SecurityException e) {
            // A failed request is recorded and logged and reported as false, so the caller knows
            // no updates will arrive.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logError(TAG + " FusedGPSService startLocationUpdates", e.getMessage());
            return false;
        }
    }

    public void stopUpdates() {
        locationClient.removeLocationUpdates(locationCallback);
    }
}
