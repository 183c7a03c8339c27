package app.main.form.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the form and template JSON handed to the form screens.
 */
public class StringValidator {

    public static boolean isValid(String json) {
        if (json == null || json.trim().isEmpty()) {
            return false;
        }
        try {
            new JSONObject(json);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
