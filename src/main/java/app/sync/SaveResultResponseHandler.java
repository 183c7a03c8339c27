/*
 * Interprets the web-service reply to a save request. process() returns true only when the reply
 * holds a RESULTS array with at least one element whose RESULT is "STORED". An ERRORS array has
 * each MSG_CODE logged. A missing reply, or a reply with neither array, is logged and returns
 * false. `state` is set by extractResults and then read by handleResponse.
 */
package app.sync;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveResultResponseHandler {
    private final static String TAG = "h";
    private final JSONObject json;
    /**
     * Empty until a reply is examined; it becomes "INVALID STATE" when neither array is present.
     */
    private String state = "";

    public SaveResultResponseHandler(JSONObject aObject)
    {
        json = aObject;
    }

    private JSONArray extractResults(JSONObject response)
    {
        JSONArray results = null;
        if ( response != null ) {
            state = "INVALID STATE";
            // RESULTS takes precedence, so any errors in the same reply are never logged.
            results = response.optJSONArray("RESULTS");
            if (results != null)
                state = "RESULTS";
            else {
                results = response.optJSONArray("ERRORS");
                if ( results != null )
                    state = "ERRORS";
            }
        }
        return results;
    }

    private boolean hasStoredResult(JSONArray results)
    {
        boolean isStored = false;
        // One STORED element is enough, and the loop still parses the rest. For example,
        // [{RESULT:"FAILED"}, {RESULT:"STORED"}] gives true, and an empty array gives false.
        for(int i = 0; i < results.length(); i++) {
            try {
                JSONObject element = results.getJSONObject(i);
                // A missing RESULT defaults to "N/A", which never counts as stored.
                final String status = element.optString("RESULT", "N/A");
                if ( status.equals("STORED"))
                    isStored = true;
            }catch(JSONException ex) {
                ex.printStackTrace();
            }
        }
        return isStored;
    }

    private void logErrors(JSONArray items)
    {
        for(int i = 0; i < items.length(); i++) {
            try {
                JSONObject errorElement = items.getJSONObject(i);
                // getInt throws when MSG_CODE is absent or not numeric; only that element is
                // skipped.
                Integer result = errorElement.getInt("MSG_CODE");
                switch ( result )
                {
                    case -1:
                        Log.d(TAG, "ENTITY HAS NO TEMPLATES DEFINED");
                        break;
                    case -999:
                        Log.d(TAG, "FATAL WEB SERVICE ERROR");
                        break;
                    default:
                        Log.d(TAG, "MESSAGE CODE NOT RECOGNIZED");
                        break;

                }
            }catch(JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    private Boolean handleResponse(JSONObject response)
    {
        boolean ok = false;
        final JSONArray items = extractResults(response);
        if (items != null)
        {
            switch (state)
            {
                case "RESULTS":
                    // Unlike a bare presence check, success here depends on the array's contents.
                    ok = hasStoredResult(items);
                    break;

                case "ERRORS":
                    logErrors(items);
                    break;

                default:
                    Log.d(TAG, "RESPONSE FROM WEB SERVICE NOT RECOGNIZED");
                    break;

            }
        } else {
            // Also reached when the reply object itself is null.
            Log.d(TAG, "COULD NOT ESTABLISH COMMUNICATION WITH SERVER");
        }

        return ok;
    }

    public Boolean process()
    {
        return handleResponse(json);
    }
}
