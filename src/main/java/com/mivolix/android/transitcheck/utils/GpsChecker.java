/*
 * Makes sure a GPS service is running when the configuration enables GPS. It scans the running
 * services for ServiceGps or ServiceFusedGPS by class name and, if neither is found, asks
 * CommandHandler to start one with -1L. The outcome is only logged and nothing is returned.
 */
package com.mivolix.android.transitcheck.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.mivolix.android.transitcheck.commands.CommandHandler;
import com.mivolix.android.transitcheck.services.ServiceFusedGPS;
import com.mivolix.android.transitcheck.services.ServiceGps;

import app.database.ConfigStore;

public class GpsChecker {
    private static final String TAG = "h";

    public static void checkGpsService(Context context) {
        // With GPS disabled in config, nothing is checked or started.
        if(new ConfigStore().getGpsEnabled()) {
            if(!isGpsServiceRunning(context)) {
                Log.e(TAG, "GPS Service is NOT running -- need to start it up");
                CommandHandler.startGpsService(-1L);
            }
            else {
                Log.e(TAG, "GPS Service is running as expected");
            }
        }
        else {
            Log.e(TAG, "GPS is not enabled");
        }
    }

    private static boolean isGpsServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list, and a match on either class name counts as
        // running.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            String runningServiceClassName = service.service.getClassName();

            if (ServiceGps.class.getName().equals(runningServiceClassName)
                    | ServiceFusedGPS.class.getName().equals(runningServiceClassName)) {
                return true;
            }
        }

        return false;
    }
}
