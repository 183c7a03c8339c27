/*
 * Delivers fused location fixes to a listener for an activity, following the activity's pause and
 * resume. The constructor builds one high-accuracy LocationRequest and, if the device settings
 * don't meet it, asks the activity to show the resolution dialog. Once registered as a lifecycle
 * observer, each resume checks the coarse-location permission and then either requests it or
 * subscribes the shared callback, and each pause unsubscribes that callback. The callback passes
 * every location in a result to the listener, one at a time.
 */
package com.mivolix.core.gps;

import android.Manifest;
import android.app.Activity;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.Logger;

public class FusedGPSForActivity implements LifecycleObserver {

    private static final String LOG_TAG = "FusedGPSForActivity";
    private final Activity activity;
    private final LocationUpdateListener listener;
    private final FusedLocationProviderClient fusedLocationClient;
    private final LocationCallback locationCallback;
    /**
     * Read only in onResume, so setting it false doesn't stop updates already running; it only
     * keeps the next resume from starting them.
     */
    private boolean locationUpdatesEnabled = true;
    /**
     * Set once by checkLocationSettings in the constructor and reused by startLocationUpdates.
     */
    private LocationRequest locationRequest;

    public FusedGPSForActivity(final Activity activity, final LocationUpdateListener listener) {
        super();
        this.activity = activity;
        this.listener = listener;
        // Runs before fusedLocationClient is assigned, which works because it needs only activity.
        this.checkLocationSettings();
        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(this.activity);
        this.locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A null result yields no calls; otherwise each location in the batch reaches the
                // listener in list order.
                if (locationResult == null) {
                    return;
                }
                for (Location location : locationResult.getLocations()) {
                    FusedGPSForActivity.this.listener.onLocationUpdate(location);
                }
            }
        };
    }

    private void checkLocationSettings() {
        this.locationRequest = new LocationRequest();
        // Intervals are in milliseconds: updates are requested about every 10 s, but may arrive as
        // often as every 5 s.
        this.locationRequest.setInterval(10000);
        this.locationRequest.setFastestInterval(5000);
        this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(this.locationRequest);

        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(FusedGPSForActivity.this.activity)
                .checkLocationSettings(builder.build());
        // Both listeners are bound to the activity, so they are dropped if the activity stops
        // before the task completes.
        task.addOnSuccessListener(FusedGPSForActivity.this.activity, locationSettingsResponse -> {
            // Location settings are already satisfied.
        });

        task.addOnFailureListener(this.activity, e -> {
            // Location settings are not satisfied.
            this.handleSettingsException(e);
        });
    }

    private void handleSettingsException(Exception e) {
        // Only resolvable failures are acted on; other failures, and a failed launch of the
        // dialog, leave the settings as they are. Request code 5 marks the dialog's result when it
        // comes back to the activity.
        if (e instanceof ResolvableApiException) {
            try {
                // Show the dialog by calling startResolutionForResult().
                ((ResolvableApiException) e).startResolutionForResult(FusedGPSForActivity.this.activity, 5);
            } catch (IntentSender.SendIntentException sendIntentException) {
                // Ignore the error.
            }
        }
    }

    private void startLocationUpdates() {
        // Without the permission this only asks for it, with request code 0, and returns; updates
        // start only on a later resume once it is granted, since nothing here reacts to the
        // permission result.
        if (ContextCompat.checkSelfPermission(FusedGPSForActivity.this.activity,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(FusedGPSForActivity.this.activity,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        } else {
            try {
                this.fusedLocationClient.requestLocationUpdates(locationRequest, this.locationCallback, null);
            } catch (IllegalArgumentException | SecurityException iAException) {
                // A rejected request is reported to Crashlytics and logged rather than thrown, so
                // the activity keeps running without updates.
                FirebaseCrashlytics.getInstance().recordException(iAException);
                Logger.logFatal(LOG_TAG + " FusedGPS startLocationUpdates", iAException.getMessage());
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void onPause() {
        this.stopLocationUpdates();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void onResume() {
        if (this.locationUpdatesEnabled) {
            this.startLocationUpdates();
        }
    }

    private void stopLocationUpdates() {
        // Called on every pause, even if updates were never started because the permission was
        // missing.
        this.fusedLocationClient.removeLocationUpdates(this.locationCallback);
    }

    public boolean getLocationUpdatesEnabled() {
        return this.locationUpdatesEnabled;
    }

    public void setLocationUpdatesEnabled(final boolean value) {
        this.locationUpdatesEnabled = value;
    }

    public interface LocationUpdateListener {
        void onLocationUpdate(Location location);
    }
}
