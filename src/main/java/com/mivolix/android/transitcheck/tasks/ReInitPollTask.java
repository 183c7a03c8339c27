/*
 * Polls a re-init web service for this device and starts ServiceReInitTablet when the service
 * answers with exactly "1". runTask polls only when at least five minutes have passed since the
 * store's last init time and the connection type is non-zero. It then calls fetchUrl with a URL
 * built from a string resource plus the Android ID. fetchUrl performs an HTTPS GET that sends the
 * store's entity id as a header and returns the body lines joined together. responseCode keeps the
 * status of the last request that got one.
 */
package com.mivolix.android.transitcheck.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.services.ServiceReInitTablet;

import app.task.Task;
import app.util.DeviceInfo2;
import app.util.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.https.client.HttpsConnectionFactory;

public class ReInitPollTask extends Task {
    private static final String TAG = ReInitPollTask.class.getSimpleName();
    private final Integer timeoutMillis;
    private Integer responseCode;

    public ReInitPollTask(Bundle bundle)
    {
        super(bundle, 26);
        // Used as both the connect and the read timeout, so each phase of a stalled request can
        // hold the task for about this long.
        this.timeoutMillis = 10000; //ms so 10 seconds
        // -1 marks that no status has been read; it stays -1 when the connection fails before
        // getResponseCode is reached.
        this.responseCode = -1;
    }

    /**
     * Performs a GET on the supplied URL and collects the response body as a string.
     * @param strUrl - url to query
     * @return - Raw response body, empty if the request failed
     */
    private String fetchUrl(String strUrl) {

        StringBuilder result = new StringBuilder();
        String businessEntityId = this.store.getEntity();

        if (businessEntityId == null || businessEntityId.isEmpty())
            businessEntityId = "0"; //avoid adding null values to the request

        try {
            URL url = new URL(strUrl);

            HttpsURLConnection connection = HttpsConnectionFactory.open(url);
            connection.setRequestMethod("GET");
            connection.setReadTimeout(timeoutMillis);
            connection.setConnectTimeout(timeoutMillis);
            connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("ENTITY_ID", businessEntityId);
            connection.connect();

            BufferedReader reader;

            this.responseCode = connection.getResponseCode();

            // Status 400 and above is read from the error stream, because getInputStream throws
            // for such responses; the error body is still collected and returned.
            if (this.responseCode >= HttpsURLConnection.HTTP_BAD_REQUEST) {
                reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
            } else {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            }

            String line;
            // readLine drops line terminators, so a body of "1\n" becomes "1", and a body of
            // several lines is joined with no separator.
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }

        } catch (Exception ex) {
            // On any failure the text read so far, often empty, is returned, so a failed request
            // never equals "1" and starts nothing.
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatalDetail(TAG, ex.getMessage(), stackTraceToString(ex.getStackTrace()));
        }

        return result.toString();
    }

    @Override
    public void runTask() {
        // 300000 ms is five minutes; a last init four minutes ago gives 240000, which fails the
        // test and only logs. A last init time in the future gives a negative difference and is
        // skipped the same way.
        if (300000L < System.currentTimeMillis() - store.getLastInit()) { //before anything else check this is at least 5 minutes from the last init
            boolean refreshValid;
            //check network?
            int connectionType = DeviceInfo2.getConnectionType();
            // A connection type of zero is treated as offline, and the task then returns without
            // polling or logging.
            if (connectionType != 0) {
                Context context = AppReve.getInstance2().getApplicationContext();
                Logger.logDebug(TAG, "Polling Re-Init Service...");

                String result = fetchUrl(context.getApplicationContext().getString(R.string.URL_VERIFY_REINIT) + DeviceInfo2.getAndroidId());
                // matches needs the whole string to equal "1", so "10", " 1" or an empty result
                // from a failed request do not start a re-init.
                refreshValid = result.matches("1");

                if (refreshValid) {
                    Intent intent = new Intent(context, ServiceReInitTablet.class);
                    context.startService(intent);
                }
            }
        } else {
            Logger.logInfoDetail(TAG, TAG + " has all ready processed.", null);
        }
    }
}
