/*
 * Asks the server, on a background thread, to email previous inspection records, and reports
 * progress and outcome through EmailCallback. The caller sets days and email, then starts the
 * thread. run checks for a network, builds the JSON request from those values and the last
 * inspected vehicle, and posts it with postJson to the base URL plus the email endpoint. The reply
 * is sorted by whether it carries a RESULTS or an ERRORS array: onResult(1) for success,
 * onResult(2) for each error entry, and onStatus text when nothing usable came back.
 */
package com.mivolix.android.transitcheck.tasks;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;

import app.database.ConfigStore;
import app.util.DeviceInfo2;
import app.util.IvCipher;
import app.util.Logger;
import net.https.client.HttpsConnectionFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmailInspectionsThread extends Thread {
    /**
     * Values sent when setDays or setEmail is not called before start: days goes out as -1, and
     * with email null org.json's put drops the EMAIL key.
     */
    private int days = -1;
    private String email = null;

    /**
     * These initializers run during construction, so the AppReve instance and its context must
     * already be available when the object is created.
     */
    private final Context context = AppReve.getInstance().getApplicationContext();
    private final ConfigStore session = new ConfigStore();

    private String baseUrl = session.getBaseUrl();
    /**
     * Replaced by the email endpoint at the start of run; before that it only shows up in log
     * text.
     */
    private String endpointPath = context.getString(R.string.URL_POSTINSP);

    private final EmailCallback callback;


    public EmailInspectionsThread(EmailCallback callback) {
        this.callback = callback;
    }


    /**
     * Posts payload as the form field json, URL-encoded as UTF-8, with entity headers whose key is
     * encrypted by a fresh IvCipher. Reply lines are joined without line breaks and parsed as one
     * JSON object. It returns null on any failure, such as a 30-second connect or read timeout, an
     * HTTP error status where getInputStream throws, or a body that is not a JSON object.
     */
    private JSONObject postJson(String url, String payload) {
        JSONObject result = null;
        StringBuilder sb;

        sb = new StringBuilder();
        try {
            IvCipher iv = new IvCipher();

            HttpsURLConnection connection = HttpsConnectionFactory.open(new URL(url));
            connection.setReadTimeout(30000); // milliseconds
            connection.setConnectTimeout(30000); // milliseconds
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // headers
            connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("ENTITY_ID", session.getEntity());
            // The key, token and IV headers all come from the same IvCipher instance created for
            // this request.
            connection.setRequestProperty("API_KEY", iv.encryptString(session.getEntityKey()));
            connection.setRequestProperty("API_CK", iv.getToken());
            connection.setRequestProperty("API_IV", iv.getIvString());

            connection.connect();

            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
            // Example: a payload {"DAYS":7} is written as json=%7B%22DAYS%22%3A7%7D.
            payload = "json=" + URLEncoder.encode(payload, "UTF-8");
            writer.write(payload);
            writer.close();

            InputStream in = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            for (String line; (line = reader.readLine()) != null; ) {
                sb.append(line);
            }

            result = new JSONObject(sb.toString());

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal("ThreadEmailInsp", e.getMessage());
        }

        return result;
    }

    /**
     * USER_ID is always sent empty, and VEHICLE_ID is the last inspected vehicle read from a new
     * ConfigStore at call time.
     */
    private String buildRequestJson() {
        JSONObject json = new JSONObject();

        int vehicleId = new ConfigStore().getLastInspVehicle();

        try {
            json.put("USER_ID", "");
            json.put("VEHICLE_ID", vehicleId);
            json.put("DAYS", days);
            json.put("EMAIL", email);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal("ThreadEmailInsp", e.getMessage() + " " + endpointPath);
        }

        return json.toString();
    }

    public void setDays(int days) {
        this.days = days;
    }

    public void setEmail(String recipent) {
        this.email = recipent;
    }

    @Override
    public void run() {
        // Read again at run time so a base URL changed after construction is used, and the
        // endpoint switches to the email one.
        baseUrl = session.getBaseUrl();
        endpointPath = context.getString(R.string.URL_EMAILINSP);

        // A connection type of 0 counts as no network and is only reported through onStatus.
        if (DeviceInfo2.getConnectionType() != 0) {
            Log.d("ThreadEmailInsp", "Has Network");

            String token = "RESULTS";
            String data = buildRequestJson();

            callback.onStatus("Sending Email Request");

            // send the request and wait for a response
            String url = baseUrl + endpointPath;
            JSONObject response = postJson(url, data);

            // null covers every postJson failure; the caller gets a status message and no
            // onResult.
            if (response == null) {
                Logger.logWarning("ThreadEmailInsp", "Could not send request " + endpointPath);
                callback.onStatus("Could not send request.");
                return;
            }

            // RESULTS wins over ERRORS, and a reply with neither leaves responseArray null, which
            // is reported like a failed send.
            JSONArray responseArray = response.optJSONArray("RESULTS");
            if (responseArray != null) {
                token = "RESULTS";
            }
            else {
                responseArray = response.optJSONArray("ERRORS");
                if (responseArray != null) {
                    token = "ERRORS";
                }
                else {
                    token = "INVALID STATE";
                }
            }

            if (responseArray != null) {
                if (token.equals("RESULTS")) {
                    callback.onResult(1);

                } else if (token.equals("ERRORS")) { // error codes
                    // onResult(2) fires once per error entry, so three errors give three calls and
                    // an empty ERRORS array gives none.
                    for (int i = 0; i < responseArray.length(); i++) {
                        String returnMsg = "Email previous inspections request could not be completed. Please try again.\n\n Error: ";

                        try {
                            JSONObject localErrorObj = responseArray.getJSONObject(i);
                            // Codes -1, -2 and -3 get a label and any other code reads UNKNOWN. If
                            // the entry or MSG_CODE is missing, the message ends after "Error: "
                            // and the entry still counts. The text is only logged, never passed to
                            // the callback.
                            switch (localErrorObj.getInt("MSG_CODE")) {

                                case -2:
                                    returnMsg += "ENTITY NOT FOUND";
                                    break;

                                case -1:
                                    returnMsg += "INVALID DATA BEING SENT";
                                    break;

                                case -3:
                                    returnMsg += "VEHICLE/VIN NOT FOUND";
                                    break;

                                default:
                                    returnMsg += "UNKNOWN";
                                    break;
                            }

                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            Logger.logFatal("ThreadEmailInsp", e.getMessage());
                        }

                        Logger.logWarning("ThreadEmailInsp", returnMsg + " " + endpointPath);

                        callback.onResult(2);
                    }

                } else {
                    Logger.logWarning("ThreadEmailInsp", "RESPONSE ERROR NOT RECOGNIZED");
                }

            } else {
                Logger.logWarning("ThreadEmailInsp", "Could not send request " + endpointPath);
                callback.onStatus("Could not send request.");
            }

        } else {
            callback.onStatus("No internet network available to complete the request.");
        }
    }

    /**
     * onResult receives 1 for success and 2 for each server error entry.
     */
    public interface EmailCallback {
        void onStatus(String message);
        void onResult(Integer result);
    }
}
