package com.mivolix.android.transitcheck.tasks;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.commands.CommandScheduler;

import app.task.NetworkTask;
import app.util.DateUtils;
import app.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SendGpsOneShotTask extends NetworkTask {

    private static final String logTag = SendGpsOneShotTask.class.getSimpleName();
    private final Context appContext;
    private final String location;

    public SendGpsOneShotTask (Bundle params) {
        super (params, 9);
        this.appContext = AppReve.getInstance2().getApplicationContext();
        // LOCATION must be a JSON object string. It is parsed and extended with D, T and Q before
        // posting.
        this.location = params.getString("LOCATION");
    }

    private void postGpsOneShot() {

        JSONObject data, res;

        try {
            // With no location, nothing is posted and no status is reported.
            if ((location != null) && (!location.isEmpty())) {
                data = new JSONObject(location);

                data.put ("D", store.getDeviceId());
                data.put("T", DateUtils.format(System.currentTimeMillis(), "yyyyMMddHHmmss"));
                data.put ("Q", queueId);

                res = postJson (store.getServerUrl() + appContext.getString(R.string.URL_POSTGPS), data.toString());

                if (res != null) {
                    // getString throws when VAL is absent, and the catch below then reports no
                    // status. "1" is reported as 2 and any other value as 3.
                    String val = res.getString ("VAL");
                    if (val.equals("1")) {
                        if (queueId > 0) CommandScheduler.failCommand (queueId, 2, "");
                    } else {
                    	Logger.logWarning (logTag, "Error sending GPS one shot data from server");
                        if (queueId > 0) CommandScheduler.failCommand (queueId, 3, "Invalid response from server");
                    }
                }
            }
        } catch (JSONException jex) {
        	FirebaseCrashlytics.getInstance().recordException(jex);
            Logger.logFatalDetail(logTag, jex.getMessage(), Logger.formatStackTrace(jex.getStackTrace()));
        }
    }

    @Override
    public void runNetworkTask() {
        postGpsOneShot();
    }
}
