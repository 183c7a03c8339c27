package com.mivolix.android.transitcheck.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.core.FlashlightController;
import app.util.Logger;

/**
 * Runs while an inspection is open (ActivityInspection starts it, ActivityLanding stops it). When the
 * task is swiped from recents mid-inspection, the torch the inspection may have left on is switched
 * off. Declared with stopWithTask=false so onTaskRemoved is delivered.
 */
public class OnClearFromRecentService extends Service {
    private final static String TAG = OnClearFromRecentService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logDebug(TAG, "Inspection in progress");
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.logWarning(TAG, "Task removed during an inspection");
        new FlashlightController(this).turnOffIfOn();
        stopSelf();
    }
}
