/*
 * Takes the template definitions from a reply's FORM_TEMPLATE array and saves each one through
 * FormTemplate in the application database. Before saving, each template's SECTIONS array is
 * rebuilt in ascending SECTION_SEQ order, and the resulting JSON text is what gets stored. An
 * ERRORS array has each MSG_CODE logged instead. process() returns true whenever the template
 * array is present, even if some templates fail to parse or store. extractTemplates sets `state`
 * first, and handleResponse switches on it.
 */
package app.sync;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.core.TransitCheckApplication;
import app.data.forms.FormTemplate;
import app.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateResponseHandler {
    private final static String TAG = "c";
    private final JSONObject json;
    /**
     * Empty until a reply is examined; the label "RESULTS" here means the FORM_TEMPLATE array was
     * found.
     */
    private String state = "";

    public TemplateResponseHandler(JSONObject aObject)
    {
        json = aObject;
    }

    private JSONArray extractTemplates(JSONObject response)
    {
        JSONArray results = null;
        if ( response != null ) {
            state = "INVALID STATE";
            // FORM_TEMPLATE is checked before ERRORS, so a reply with both is stored and its
            // errors are ignored.
            results = response.optJSONArray("FORM_TEMPLATE");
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

    private void storeTemplates(JSONArray items)
    {
        // One database handle is shared by every FormTemplate built in the loop.
        SQLiteDatabase db = TransitCheckApplication.getInstance().getReadableDatabase();
        for(int i = 0; i < items.length(); i++) {
            try {
                JSONObject item = items.getJSONObject(i);

                // The sections must be read before SECTIONS is removed below, because
                // sortedSections reads them from the same object.
                List<JSONObject> sections = sortedSections(item);

                // Removing before re-adding means a template with an empty or missing SECTIONS
                // array is stored without that key at all.
                item.remove("SECTIONS");
                attachSections(item, sections);

                Integer templateId = item.optInt("TEMPLATE_ID", -1);
                String templateName = item.optString("TEMPLATE_NAME", "N/A");
                String templateDesc = item.optString("TEMPLATE_DESC", "N/A");
                // Serialized after the reordering, so the stored JSON carries sections in sequence
                // order.
                String templateJson = item.toString();
                String lastUpdateTs = item.optString("LAST_UPDATE_TS", "0");
                // A missing TEMPLATE_ID or RECORD_VERSION_NUM becomes -1, and a missing timestamp
                // becomes "0".
                Integer recordVersionNum = item.optInt("RECORD_VERSION_NUM", -1);
                FormTemplate template = new FormTemplate(db, templateId, templateName, templateDesc, templateJson, lastUpdateTs, recordVersionNum);
                // A failed store is only logged; the loop continues and the overall result stays
                // true.
                boolean ok = template.store();
                if (ok == false)
                    Logger.logWarning(TAG, "UNABLE TO STORE TEMPLATE FORM");

            }catch(JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void logErrors(JSONArray items)
    {
        for(int i = 0; i < items.length(); i++) {
            try {
                JSONObject errorElement = items.getJSONObject(i);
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

    private void attachSections(JSONObject item, List<JSONObject> sections)
    {
        // With no sections, the item is left untouched, which in storeTemplates means the key
        // stays removed.
        if ( sections.size() > 0 )
        {
            JSONArray sectionsArray = new JSONArray();
            for(int i = 0; i < sections.size(); i++) {
                try {
                    // Positions 0 to n-1 follow the list order, so the new array matches the
                    // sorted sequence.
                    sectionsArray.put(i, sections.get(i));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            try {
                item.put("SECTIONS", sectionsArray);
            }catch(JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    private List<JSONObject> sortedSections(JSONObject item)
    {
        final List<JSONObject> items = new ArrayList<JSONObject>();
        // Sections are keyed by SECTION_SEQ, so two sections with the same sequence keep only the
        // later one. A missing sequence becomes -1 and sorts first. For sequences 3, 1 and a
        // missing one, the order comes out as missing, 1, 3.
        final HashMap<Integer, JSONObject> sections = new HashMap<>();
        final JSONArray sectionsArray = item.optJSONArray("SECTIONS");
        if ( sectionsArray != null ) {
            for(int idx = 0; idx < sectionsArray.length(); idx++)
            {
                try {
                    JSONObject section = sectionsArray.getJSONObject(idx);
                    Integer sectionSeq = section.optInt("SECTION_SEQ", -1);
                    sections.put(sectionSeq, section);
                }catch(JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        List<Integer> keys = new ArrayList<>(sections.keySet());
        Collections.sort(keys);
        for(int i = 0; i < keys.size(); i++) {
            Integer key = keys.get(i);
            items.add(sections.get(key));
        }
        return items;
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
                    // Success is decided before storing, so individual store failures do not
                    // change the returned value.
                    ok = true;
                    storeTemplates(items);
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
