package com.mivolix.android.transitcheck.tasks;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.StaffAgreementInfo;

import app.database.ConfigStore;
import app.util.DeviceInfo2;
import app.util.IvCipher;
import app.util.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts one staff member's agreement acknowledgments to the server and writes each returned result
 * into the local database. All network work happens in run(), off the calling thread.
 */
public class StaffAgreementsUpdateThread extends Thread {

    /**
     * The log tag for this class.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private  static final String TAG = StaffAgreementsUpdateThread.class.getSimpleName();

    /**
     * Holds the baseUrl to use in the HttpsUrlConnection class.
     */
    private String baseUrl = null;

    /**
     * Holds the URL to use in the update task.
     */
    private String url = null;

    /**
     * The application context.
     */
    private final Context c = AppReve.getInstance2().getApplicationContext();

    /**
     * A reference to the database.
     */
    private final SQLiteDatabase db = AppReve.getInstance2().getDatabase();

    /**
     * An instance of CONFIG_STORE.
     */
    private final ConfigStore cs = new ConfigStore();

    /**
     * The array of StaffAgreementInfo.
     */
    private final StaffAgreementInfo[] data;

    /**
     * Staff's Id or login
     */
    private final Integer staffId;

    /**
     * A constructor for initializing the thread.
     *
     * @param staffId The staff's id or login that acknowledged the agreement.
     * @param data The un-updated staff info data.
     */
    public StaffAgreementsUpdateThread(Integer staffId, StaffAgreementInfo[] data) {

        /**
         * Store the data passed in locally.
         */
        this.data = data;

        // staffId appears only in log messages, since the request body takes the staff id from
        // data[0]. It must be non-null, because several log lines call toString() on it.
        this.staffId = staffId;

    }

    /**
     * A method for sending a post command to the server.
     *
     * @param url The url to the endpoint.
     * @param params The data to post.
     *
     * @return Returns the parsed response from the server, or null if the request failed.
     */
    private JSONObject postJson(String url, String params) {

        /**
         * Holds the return value.
         */
        JSONObject result = null;

        /**
         * Holds the body of the response from the server.
         */
        StringBuilder json = new StringBuilder();

        /**
         * Holds any messages to document any exception thrown in the following code.
         */
        String errMsg;

        // One try covers the whole exchange, so each of these gives null: a timeout, an HTTP error
        // status (getInputStream throws for those), a non-HTTPS URL (the cast fails) or a body
        // that is not a JSON object. Headers are set before connect() because HttpURLConnection
        // rejects setRequestProperty once it is connected.
        try {

            /**
             * Create an instance of IvCipher.
             */
            IvCipher cipher = new IvCipher();

            /**
             * Creates a URL object.
             */
            URL server = new URL(url);

            /**
             * Open the connection to the server.
             */
            URLConnection connection = server.openConnection();

            /**
             * Creates an instance of HttpsUrlConnection.
             */
            HttpsURLConnection httpsConnect = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(connection);

            /**
             * Sets the read timeout to 30 seconds.
             */
            httpsConnect.setReadTimeout(30000);

            /**
             * Sets the connect timeout out to 30 seconds.
             */
            httpsConnect.setConnectTimeout(30000);

            /**
             * Sets the request method to post since we are sending data to the server.
             */
            httpsConnect.setRequestMethod("POST");

            /**
             * Indicates that we are receiving data from the server.
             */
            httpsConnect.setDoInput(true);

            /**
             * Indicate that we will be sending data to the server.
             */
            httpsConnect.setDoOutput(true);

            /**
             * Sets the header content-type to x-www form urlencoded.
             */
            httpsConnect.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

            /**
             * Set the entity id.
             */
            httpsConnect.setRequestProperty("ENTITY_ID", cs.getEntity());

            /**
             * Obtains the API Key and applies the encryption cipher to it.
             *
             * The Encrypted API Key is set.
             */
            httpsConnect.setRequestProperty("API_KEY", cipher.encryptString(cs.getEntityKey()));

            /**
             * Obtains the ciphered token and sets it.
             *
             * The ciphered token is set.
             */
            httpsConnect.setRequestProperty("API_CK", cipher.getToken());

            /**
             * Obtains the initialization vector string and sets it.
             */
            httpsConnect.setRequestProperty("API_IV", cipher.getIvString());

            /**
             * Connects to the server using the URL object.
             */
            httpsConnect.connect();

            /**
             * An output stream writer is used to send data to the server.
             */
            OutputStreamWriter request = new OutputStreamWriter(httpsConnect.getOutputStream());

            /**
             * Write the parameters to the output stream.
             */
            request.write("json=" + URLEncoder.encode(params, "UTF-8"));

            /**
             * Closes the output stream to prevent any further writes.
             */
            request.close();

            /**
             * An input stream  is used to receive data from the server.
             */
            InputStream response = httpsConnect.getInputStream();

            /**
             * A buffered reader is used to read the response from the server.
             */
            BufferedReader reader = new BufferedReader(new InputStreamReader(response));

            /**
             * Holds the line that is being read from the server.
             */
            String line;

            /**
             * While data is being sent.
             */
            while ((line = reader.readLine()) != null) {

                /**
                 * Stores the data in a StringBuilder.
                 */
                json.append(line);

            }

            /**
             * Return the response from the server in JSON format.
             */
            result = new JSONObject(json.toString());

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            // The message may be null.
            errMsg = e.getMessage();

            /**
             * Record the exception in the log.
             */
            Logger.logFatal(TAG, errMsg);

        }

        // Null means the request failed at some step, and callers cannot tell which step.
        return result;

    }

    /**
     * A method to build the request data.
     *
     * @param data The original JSON data that needs to be updated.
     *
     * @return Returns the updated JSON data to be returned to the server.
     */
    private String buildAgreementsJson(StaffAgreementInfo[] data) {

        /**
         * Holds the return value
         */
        JSONObject tmp = null;

        /**
         * Holds any error or exception messages with the following code.
         */
        String errMsg ;

        // A null array yields an empty request body.
        if (data != null) {

            /**
             * The updated JSON array.
             */
            JSONArray upData = new JSONArray();

            // The staff id is read from data[0] only, so every entry is taken to belong to the
            // same staff member. For an empty array, data[0] throws and tmp stays an empty object,
            // so the body becomes {"AGREEMENTS":[]}.
            try {

                /**
                 * Parse the data.
                 */
                tmp = new JSONObject();

                /**
                 * Sets the STAFF_ID_OR_LOGIN.
                 */
                tmp.put("STAFF_ID_OR_LOGIN", data[0].getStaffId());

            } catch (Exception e) {
                // Logged to Logcat only, not to Crashlytics.
                errMsg = e.toString();
                /**
                 * Record the exception in the log.
                 */
                Log.d(TAG, errMsg);

            }

            /**
             * Holds the current JSON object being examined.
             */
            JSONObject element;

            /**
             * For each element that needs to be updated.
             */
            for (StaffAgreementInfo datum : data) {

                /**
                 * Create a new JSON object.
                 */
                element = new JSONObject();

                // An element is added only after all three puts succeed. A failing entry is
                // dropped and the rest are still sent.
                try {

                    element.put("AGREEMENT_ID", datum.getAgreementId());

                    element.put("ACK_FLG", datum.getAgreementAcknowledged());

                    element.put("ACK_TS",datum.getAckTs());

                    upData.put(element);

                } catch (Exception e) {

                    errMsg = e.toString();
                    /**
                     * Record the exception in the log.
                     */
                    Log.e(TAG, errMsg);

                }

            }

            // tmp is non-null here whenever data is non-null, since only the data[0] lookup can
            // throw after it is created.
            if (tmp != null) {

                try {

                    /**
                     * Add the data to the JSON object.
                     */
                    tmp.put("AGREEMENTS", upData);

                } catch (Exception e) {

                    FirebaseCrashlytics.getInstance().recordException(e);

                    errMsg = e.getMessage();

                    /**
                     * Record the exception in the log.
                     */
                    Logger.logFatal(TAG, errMsg);

                }

            }

        }

        /**
         * If the JSON object is not null
         */
        if (tmp != null) {

            /**
             * The JSON object is stored as a string.
             */
            return tmp.toString();

        } else {

            /**
             * Return an empty string.
             */
            return "";

        }

    }

    /**
     * A method to send the staff agreements updates data.
     *
     * @return True if the agreement updates were successfully sent; false if they were unsuccessful.
     */
    private boolean sendAgreementUpdates() {

        /**
         * Build the request data.
         */
        String updData = buildAgreementsJson(data);

        /**
         * Holds the parsed response from the server; this is what is actually used in the method.
         */
        JSONObject json = postJson(baseUrl + url, updData);

        /**
         * If the APP received a response from the server.
         */
        if (json != null) {

            /**
             * Holds the message field from the response.
             */
            String type = "RESULTS";

            /**
             * Holds the array of messages that were sent from the server.
             */
            JSONArray data = json.optJSONArray(type);

            /**
             * If the APP was able to properly parse the response from the server.
             */
            if (data != null) {

                /**
                 * Establish that the message state is valid.
                 */
                type = "RESULTS";

            } else {

                /**
                 * Get the error messages if any were sent.
                 */
                data = json.optJSONArray("ERRORS");

                /**
                 * If the error messages were sent.
                 */
                if (data != null) {

                    /**
                     * Establish that the message state is invalid.
                     */
                    type = "ERRORS";

                } else {

                    /**
                     * Set the message state to invalid.
                     */
                    type = "INVALID STATE";

                }

            }

            /**
             * Holds any exception messages that are thrown in the following code.
             */
            String errMsg;

            /**
             * Holds a JSON object to document the error responses.
             */
            JSONObject state;

            /**
             * Holds the  message code to be parsed.
             */
            Integer code;

            // data is null only when the response had neither a RESULTS nor an ERRORS array.
            if (data != null) {

                // RESULTS is checked first, so a response carrying both arrays has its ERRORS
                // ignored.
                if (type.equals("RESULTS")) {

                /*
                    Successfully returned messages.
                 */
                    for (int x = 0; x < data.length(); x++) {

                        // Each result is handled on its own, and a malformed entry is logged while
                        // the loop continues.
                        try {
                            String status;
                            state = data.getJSONObject(x);

                            /**
                             * Obtain the data sent from the server.
                             */
                            Integer staffId = state.optInt("staff_id".toUpperCase(Locale.US));

                            // The keys resolve to STAFF_ID and AGREEMENT_ID. optInt returns 0 for
                            // a missing or non-numeric key, so such an entry is still passed to
                            // updateAgreementStatus with 0.
                            Integer agreementId = state.optInt("agreement_id".toUpperCase(Locale.US));

                            Integer  ackFlag = state.optInt("ACK_FLG");

                            // The last argument is 0 for every row.
                            boolean flipStatus = StaffAgreementInfo.updateAgreementStatus(
                                    db,
                                    staffId,
                                    agreementId,
                                    ackFlag,
                                    0
                            );

                            // A false result is only logged and does not change the return value.
                            if (flipStatus) {
                                status = "UserID " + staffId + " for agreement " +  agreementId + " updated successfully in local DB";

                            } else {
                                status = "UserID " + staffId + " for agreement " +  agreementId + " could not be updated in local DB";

                            }

                            Log.d(TAG, status);

                        } catch (Exception e) {

                            FirebaseCrashlytics.getInstance().recordException(e);

                            errMsg = e.getMessage();
                            /**
                             * Record the exception in the log.
                             */
                            Logger.logFatal(TAG, errMsg);

                        }

                    }

                    // True whenever a RESULTS array arrived, even if it was empty or every local
                    // update failed.
                    return true;

                } else if (type.equals("ERRORS")) {

                    /**
                     * Error messages were returned.
                     */
                    for (int x = 0; x < data.length(); x++) {

                        // getInt throws when MSG_CODE is missing or not numeric. That entry is
                        // logged and the rest are still read.
                        try {

                            /**
                             * Gets each of the error messages.
                             */
                            state = data.getJSONObject(x);

                            /**
                             * Gets the code for the message.
                             */
                            code = state.getInt("MSG_CODE");

                            /**
                             * Processes any exceptions.
                             */
                            switch (code) {

                                // Every code, known or not, is only logged, and the method still
                                // returns false for an ERRORS response.
                                case -2:
                                    /**
                                     * If the staff was not found.
                                     */
                                    Logger.logWarning(TAG, "STAFF NOT FOUND " + staffId.toString() + " USER");

                                    break;

                                case -1:
                                    /**
                                     * If the inbound data could not be parsed.
                                     */
                                    Logger.logWarning(TAG, "UNABLE TO PARSE INBOUND DATA " + staffId.toString() + " USER");

                                    break;

                                default:
                                    /**
                                     * If the message code was not recognized.
                                     */
                                    Logger.logWarning(TAG, "MESSAGE CODE NOT RECOGNIZED " + staffId.toString() + " USER");

                                    break;

                            }

                        } catch (Exception e) {

                            FirebaseCrashlytics.getInstance().recordException(e);

                            errMsg = e.getMessage();
                            /**
                             * Record the exception in the log.
                             */
                            Logger.logFatal(TAG, errMsg);

                        }

                    }

                } else {

                    /**
                     * The message state was not recognized.
                     */
                    Logger.logWarning(TAG, "RESPONSE STATE NOT RECOGNIZED " + staffId.toString() + " USER");

                }

            } else {

                /**
                 * The response held neither results nor errors.
                 */
                Logger.logWarning(TAG, "COULD NOT ESTABLISH COMMUNICATION WITH SERVER FOR " + staffId.toString() + " USER");

            }

        }

        // Reached for a null response, an ERRORS response, or a response with neither array.
        return false;

    }

    /**
     * Runs the staff agreements update task.
     */
    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public  void run() {
        // Read in run(), so the config store and resources are accessed on this thread. The
        // endpoint is baseUrl and this path joined as they are.
        baseUrl = cs.getBaseUrl();
        url = c.getString(R.string.URL_UPDATE_STAFF_AGREEMENTS);

        /**
         * If the Tablet has an active network connection.
         */
        if (DeviceInfo2.getConnectionType() != 0) {

            /**
             * Leave a mark to document.
             */
            Log.d(TAG, "Has Network");

            /**
             * If the APP was not able to send the agreement updates to the server.
             */
            if (!sendAgreementUpdates()) {

                /**
                 * Documents the fact that we were not able to send the agreement updates.
                 */
                Logger.logInfo(TAG, "SEND STAFF AGREEMENTS UPDATE FAILED " + staffId.toString() + " USER");

            } else {
                // Success goes only to Logcat, while failure goes through Logger.
                Log.d(TAG, "SEND STAFF AGREEMENTS UPDATE SUCCEEDED");
            }

        }  else {

            /**
             * Documents that the network is not available and cannot be used to send data to the server.
             */
            Log.d(TAG, "NO NETWORK -- UNABLE TO SEND STAFF AGREEMENTS DATA AT THIS TIME");

        }

    }
}
