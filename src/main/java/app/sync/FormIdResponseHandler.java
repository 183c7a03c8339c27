/*
 * Interprets a JSON reply from the web service. process() looks first for a RESULTS array, then
 * for an ERRORS array, and returns true only when RESULTS is present. Each error's MSG_CODE is
 * written to the debug log. extractResults sets `state` as a side effect and handleResponse reads
 * it, so the two must run in that order. findOkFormId is a separate public helper that the caller
 * applies to a result array.
 */
package app.sync;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormIdResponseHandler {
    private final static String TAG = "e";
    private final JSONObject json;
    /**
     * Empty until a reply is examined; it becomes "INVALID STATE" when the reply exists but has
     * neither array.
     */
    private String state = "";

    public FormIdResponseHandler(JSONObject aObject)
    {
        json = aObject;
    }

    private JSONArray extractResults(JSONObject response)
    {
        JSONArray results = null;
        if ( response != null ) {
            state = "INVALID STATE";
            // RESULTS is checked first, so a reply carrying both arrays is treated as a success
            // and its errors are ignored.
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

    private void logErrors(JSONArray items)
    {
        for(int i = 0; i < items.length(); i++) {
            try {
                JSONObject errorElement = items.getJSONObject(i);
                // getInt throws when MSG_CODE is missing or not numeric; the catch below skips
                // only that element.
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
                    ok = true;
                    break;

                case "ERRORS":
                    logErrors(items);
                    break;

                default:
                    Log.d(TAG, "RESPONSE FROM WEB SERVICE NOT RECOGNIZED");
                    break;

            }
        } else {
            // Also reached when the reply object itself is null, not just when both arrays are
            // absent.
            Log.d(TAG, "COULD NOT ESTABLISH COMMUNICATION WITH SERVER");
        }

        return ok;
    }

    public int findOkFormId(JSONArray items)
    {
        int formId = -1;

        // Later matches overwrite earlier ones. For example, [{FORM_ID:5, RECORD_STATUS:"OK"},
        // {FORM_ID:7, RECORD_STATUS:"OK"}] yields 7, and an array with no OK entry yields -1.
        for(int i = 0; i < items.length(); i++) {
            try {
                JSONObject element = items.getJSONObject(i);
                // A missing FORM_ID defaults to -1, which the test below excludes even when the
                // status is OK.
                Integer id = element.optInt("FORM_ID", -1);
                String status = element.optString("RECORD_STATUS", "N/A");
                if ( status.equals("OK") == true && id != -1 )
                    formId = id;

            }catch(JSONException ex) {
                ex.printStackTrace();
            }
        }
        return formId;
    }

    public Boolean process()
    {
        return handleResponse(json);
    }
}
