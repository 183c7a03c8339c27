/*
 * Checks a reply's FORM_TEMPLATES list against the templates already stored. It schedules an
 * immediate task of type 101, in TRANSIT_FORMS mode, for each template that is missing locally or
 * whose LAST_UPDATE_TS says it needs updating. An ERRORS array has each MSG_CODE logged instead.
 * process() returns true whenever the list is present, whether or not any task is scheduled.
 * extractTemplates sets `state`, and handleResponse reads it.
 */
package app.sync;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import app.core.TransitCheckApplication;
import app.data.forms.FormTemplate;
import app.scheduler.TaskScheduler;
import app.update.task.TaskFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateUpdateResponseHandler {
    private final static String TAG = "d";
    private final JSONObject json;
    /**
     * Empty until a reply is examined; "RESULTS" here means the FORM_TEMPLATES array was found.
     */
    private String state = "";

    public TemplateUpdateResponseHandler(JSONObject aObject)
    {
        json = aObject;
    }

    private JSONArray extractTemplates(JSONObject response)
    {
        JSONArray results = null;
        if ( response != null ) {
            state = "INVALID STATE";
            // This handler reads the plural key FORM_TEMPLATES, whereas TemplateResponseHandler
            // reads FORM_TEMPLATE.
            results = response.optJSONArray("FORM_TEMPLATES");
            if (results != null)
                state = "RESULTS";
            else {
                results = response.optJSONArray("ERRORS");
                if (results != null)
                    state = "ERRORS";
            }
        }
        return results;
    }

    private void queueRebuilds(JSONArray items)
    {
        SQLiteDatabase db = TransitCheckApplication.getInstance().getReadableDatabase();
        // Ids are gathered first and scheduled only after the whole list has been checked.
        List<Integer> templateIds = new ArrayList<>();
        for(int i = 0; i < items.length(); i++) {
            try {
                JSONObject item = items.getJSONObject(i);

                // An entry without TEMPLATE_ID is checked and scheduled under id -1, and a missing
                // timestamp is passed on as "0".
                Integer templateId = item.optInt("TEMPLATE_ID", -1);
                String lastUpdateTs = item.optString("LAST_UPDATE_TS", "0");

                // A template that is not stored is added without any timestamp check;
                // isFormNeedsToBeUpdated is consulted only for stored ones.
                if ( FormTemplate.isFormStored(db, templateId) == false )
                    templateIds.add(templateId);
                else if ( FormTemplate.isFormNeedsToBeUpdated(db, templateId, lastUpdateTs) == true )
                    templateIds.add(templateId);
            }catch(JSONException ex) {
                ex.printStackTrace();
            }
        }

        // When every template is current, nothing is scheduled.
        if ( templateIds.size() > 0 )
            requestRebuild(templateIds);
    }

    private void logErrors(JSONArray items)
    {
        for(int i = 0; i < items.length(); i++) {
            try {
                JSONObject errorElement = items.getJSONObject(i);
                // getInt throws on a missing or non-numeric MSG_CODE; the catch lets later errors
                // still log.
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

    private void requestRebuild(List<Integer> templateIds)
    {
        // One task is requested per id, so an id listed twice in the reply is requested twice;
        // whether the second is accepted depends on the scheduler.
        for (Integer id : templateIds) {
            Bundle extra = new Bundle();
            // Each task's Bundle carries REBUILD_VC set to true and the template id, and
            // TaskFactory uses these to build the type 101 task.
            extra.putBoolean("REBUILD_VC", true);
            extra.putInt("TEMPLATE_ID", id);
            TransitCheckApplication.getInstance().getAppSession().scheduleImmediate(TaskFactory.createTask(101, extra), TaskScheduler.ScheduleMode.TRANSIT_FORMS);
        }
    }

    private Boolean handleResponse(JSONObject response)
    {
        boolean ok = false;
        final JSONArray items = extractTemplates(response);
        if (items != null)
        {
            switch (state)
            {
                case "RESULTS":
                    // The result is true as soon as the list exists, before and regardless of any
                    // rebuild requests.
                    ok = true;
                    queueRebuilds(items);

                    break;

                case "ERRORS":
                    logErrors(items);
                    break;

                default:
                    Log.d(TAG, "RESPONSE FROM WEB SERVICE NOT RECOGNIZED");
                    break;

            }
        } else {
            Log.d(TAG, "COULD NOT ESTABLISH COMMUNICATION WITH SERVER");
        }

        return ok;
    }

    public Boolean process()
    {
        return handleResponse(json);
    }
}
