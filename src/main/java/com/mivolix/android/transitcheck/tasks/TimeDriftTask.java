package com.mivolix.android.transitcheck.tasks;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.core.db.room.TimeProcessed;

import app.core.TransitCheckApplication;
import app.task.NetworkTask;
import app.util.DateUtils;
import app.util.Logger;

import org.json.JSONObject;

/**
 * Fetches the server time for the given GPS position and logs the drift between the
 * tablet time and the server time.
 */
public class TimeDriftTask extends NetworkTask
{
    private static final String TAG = TimeDriftTask.class.getSimpleName();
    private double latitude;
    private double longitude;

    public TimeDriftTask(Bundle bundle)
    {
        super(bundle, 32);

        // A null or empty bundle leaves both fields at 0.0. That passes the check in
        // runNetworkTask, so the request is still sent for 0/0.
        if ((bundle != null) && (bundle.isEmpty() == false)) {
            // -9.9999999E07 is -99,999,999, exactly the bound that the strict > test in
            // runNetworkTask rejects.
            this.latitude = bundle.getDouble("GPS_LATITUDE", -9.9999999E07);
            this.longitude = bundle.getDouble("GPS_LONGITUDE", -9.9999999E07);

            // Toast.makeText needs a thread with a Looper, so this task must be built on such a
            // thread.
            Toast.makeText(AppReve.getInstance2().getApplicationContext(), this.latitude + "", Toast.LENGTH_SHORT).show();
            Toast.makeText(AppReve.getInstance2().getApplicationContext(), this.longitude + "", Toast.LENGTH_SHORT).show();
        } else {
            Logger.logInfo(TAG, "Invalid bundle contents provided");
        }
    }

    /**
     * Returns a human readable string comparing the tablet time with the server time.
     *
     * @param tabTime Current tablet time
     * @param svTime Time Received from the Server
     * @return the description of both times
     */
    private String describeDrift(Long tabTime, Long svTime)
    {
        String pattern = "MM/dd/yyyy HH:mm:ss";
        String tabRaw = DateUtils.format(tabTime, pattern);
        String svrRaw = DateUtils.format(svTime, pattern);

        // The server time comes first, as the expected value.
        return "Expected tablet time should be: " + svrRaw + " instead it's set to: " + tabRaw;
    }

    /**
     * Requests the server time and logs it when it differs from the tablet time by more than
     * 15 minutes, then records when this task was run.
     */
    @Override
    public void runNetworkTask()
    {
        // Real coordinates always pass this test; only the default from an absent key fails it.
        if (this.latitude > -99999999 && this.longitude > -99999999)
        {
            try {
                Context context = AppReve.getInstance2().getApplicationContext();
                String baseUrl = this.store.getBaseUrl();
                String sUrl = baseUrl + context.getString(R.string.URL_GET_TIME);

                // Doubles are appended via Double.toString, so a latitude of 0.0001 appears in the
                // path as "1.0E-4".
                sUrl += "/" + this.latitude + "/" + this.longitude;

                JSONObject root = this.fetchJson(sUrl);
                if (root != null) {
                    if (root.has("EPOCHMS")) {
                        Long tabLastTimeStamp = System.currentTimeMillis(); //Current tablet time
                        Long svrLastTimeStamp = root.optLong("EPOCHMS", -1); //Server time (Milliseconds since epoch)

                        // A missing or non-positive EPOCHMS logs nothing further and records no
                        // run.
                        if (svrLastTimeStamp > 0)
                        {
                            // abs lets the check catch a tablet clock that is either ahead of or
                            // behind the server.
                            long timeDrift = Math.abs(tabLastTimeStamp - svrLastTimeStamp);

                            // 900000 ms is 15 minutes. A drift of 14 minutes logs "Valid time
                            // drift", and 16 minutes logs the full description.
                            if (timeDrift > 900000L) {
                                String logMessage = this.describeDrift(tabLastTimeStamp, svrLastTimeStamp);
                                Logger.logFatal(TAG, logMessage);
                            } else  {
                                Logger.logInfo(TAG, "Valid time drift");
                            }

                            //Record when this task was run
                            TimeProcessed lastTimeSync = new TimeProcessed();
                            // The stored time is the tablet time read after the response arrived,
                            // not the server time.
                            lastTimeSync.setType(2);
                            lastTimeSync.setTime(tabLastTimeStamp);

                            TransitCheckApplication.getInstance().getAppDatabase().timeProcessedDao().insert(lastTimeSync);
                        }
                    } else {
                        Logger.logWarning(TAG, "Get time results array invalid and doesn't contain EPOCHTZ field" + root.toString());
                    }
                } else {
                    Logger.logWarning(TAG, "Get time returned null");
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG, e.getMessage());
            }
        } else {
            Logger.logInfo(TAG, "Invalid latitude/longitude parameters provided");
        }
    }
}
