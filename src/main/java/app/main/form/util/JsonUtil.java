package app.main.form.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form JSON written again in one compact line: before it goes into an Intent, into the database or
 * into an upload. Text that is not a JSON object is handed back as it is.
 */
public class JsonUtil {

    public static String compact(String json) {
        try {
            return json == null ? null : new JSONObject(json).toString();
        } catch (JSONException e) {
            return json;
        }
    }

    public static String encode(String json) {
        return compact(json);
    }

    public static String formatForPost(String json) {
        return compact(json);
    }
}
