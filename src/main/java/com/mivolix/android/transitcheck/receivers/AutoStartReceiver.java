package com.mivolix.android.transitcheck.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.commands.CommandHandler;

import app.database.ConfigStore;

@SuppressWarnings("ALL")
public class AutoStartReceiver extends BroadcastReceiver
{
    private static final String TAG = AutoStartReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent != null && intent.getAction() != null)
        {
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
            {
                Log.e(TAG, "Starting boot completed service");
                ConfigStore configStore = new ConfigStore();

                if (configStore.getGpsEnabled())
                    CommandHandler.startGpsService(-1L);
                else
                    Log.e(TAG, "GPS is not enabled");
                //Start up Transit Check Link
                Intent commandIntent = new Intent();
                commandIntent.setComponent(new ComponentName("com.mivolix.android.transitchecklink", "com.mivolix.android.transitchecklink.TransitCheckReceiver"));
                commandIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                commandIntent.setAction("com.mivolix.android.perform.TransitCheckReceiver");
                context.sendBroadcast(commandIntent);
                try
                {
                    if (configStore.getUsbNfcReaderEnabled()) {
                        CommandHandler.startUsbReader();
                    }
                }catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }
}
