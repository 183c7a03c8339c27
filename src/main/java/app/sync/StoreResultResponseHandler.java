/*
 * Interprets the web-service reply to a store request. process() reports success only if a RESULTS
 * array is present and at least one of its elements has RESULT equal to "STORED". An ERRORS array
 * has each MSG_CODE logged. A null reply, or one with neither array, is logged and returns false.
 * extractResults fills `state` before handleResponse switches on it.
 */
package app.sync;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreResultResponseHandler {
    private final static String TAG = "g";
    private final JSONObject json;
    /**
     * Starts empty; it is "INVALID STATE" whenever a reply has neither RESULTS nor ERRORS.
     */
    private String state = "";

    public StoreResultResponseHandler(JSONObject aObject)
    {
        json = aObject;
    }

    private JSONArray extractResults(JSONObject response)
    {
        JSONArray results = null;
        if ( response != null ) {
            state = "INVALID STATE";
            // When both arrays are present, only RESULTS is used and the errors go unlogged.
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
        // Scans every element without stopping early. [{RESULT:"X"}, {RESULT:"STORED"}] returns
        // true, while [] returns false.
        for(int i = 0; i < results.length(); i++) {
            try {
                JSONObject element = results.getJSONObject(i);
                // An element lacking RESULT reads as "N/A" and is not counted.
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
                // A missing or non-integer MSG_CODE throws here; the catch keeps the remaining
                // errors logging.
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
                    // A RESULTS array without any STORED element still returns false.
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
            // A null reply also lands here.
            Log.d(TAG, "COULD NOT ESTABLISH COMMUNICATION WITH SERVER");
        }

        return ok;
    }

    public Boolean process()
    {
        return handleResponse(json);
    }
}
