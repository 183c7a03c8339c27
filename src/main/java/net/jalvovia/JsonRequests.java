/*
 * Sends a string as one URL-encoded form field named json through HttpRequests.postForm and parses
 * the reply as a JSONObject. The static request method forwards to the shared companion instance,
 * whose postJson encodes the data, posts it with a fresh IvCipher and ConfigStore, and parses the
 * reply. Encoding failures, transport failures, empty replies and malformed JSON are logged and
 * end in a null result.
 */
package net.jalvovia;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.database.ConfigStore;
import app.util.IvCipher;
import app.util.Logger;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Reflection;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides utilities for performing network operations.
 */
public final class JsonRequests {

    public static final Companion companion = new Companion((DefaultConstructorMarker) null);
    /**
     * Set once when the class loads, from the simple name of the Kotlin class for JsonRequests.
     * getTag in the companion returns this value for log entries.
     */
    private static final String TAG = Reflection.getOrCreateKotlinClass(JsonRequests.class).getSimpleName();

    /**
     * Static entry point. Callers get exactly what postJson returns, including null.
     */
    public static JSONObject request(String url, String data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return companion.postJson(url, data);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final String getTag() {
            return TAG;
        }

        /**
         * Performs a JSON normalized POST request
         *
         * @param url  Request URL
         * @param data Request data
         * @return the parsed response, or null if the request or parsing failed
         */
        public final JSONObject postJson(String url, String data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            JSONObject result = null;
            // Starts empty so that a failed encoding leaves its length at 0 and the check below
            // skips the network call.
            String questionablyNormalizedJson = new String();
            try {
                // For data {"a":1} this gives json=%7B%22a%22%3A1%7D, so the quotes and braces
                // survive inside a form body.
                questionablyNormalizedJson = "json=" + URLEncoder.encode(data, "UTF-8");
            } catch (UnsupportedEncodingException exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
                Logger.logFatal(getTag(), "Unable to encode payload" + exception.getMessage());
            }
            if (questionablyNormalizedJson.length() > 0) {
                // A new IvCipher and ConfigStore are created for each call, so the API headers
                // always get a non-null cipher.
                String responseString = HttpRequests.postForm(
                        url,
                        new IvCipher(),
                        new ConfigStore(),
                        questionablyNormalizedJson);
                // A null reply from postForm counts as empty, so both cases skip parsing and
                // return null.
                if ((responseString != null ? responseString : "").length() > 0) {
                    try {
                        result = new JSONObject(responseString);
                    }
                    catch (JSONException exception) {
                        // A parse error is recorded and logged, and result stays null.
                        FirebaseCrashlytics.getInstance().recordException(exception);
                        Logger.logFatal(getTag(), exception.getMessage());
                    }
                }
            }
            return result;
        }
    }

}
