/*
 * Reads a module's option array into three booleans keyed by option code. A null or empty array
 * leaves all three false. Each entry sets the flag for its code to whether its value is exactly
 * YES, so a later entry with the same code overrides an earlier one. Unknown codes are ignored,
 * and a non-object entry is logged as fatal and skipped.
 */
package app.form.item;

import app.util.Logger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Three module flags read from MODULE_OPTION_CODE / MODULE_OPTION_VALUE pairs. Each flag defaults
 * to false. Code 1: the section needs a module; 2: more modules may be added or copied; 3: the
 * module needs a picture.
 */
public class ModuleOptions {
    private static final String LOG_TAG = "c";
    private boolean optionOne = false;
    private boolean optionTwo = false;
    private boolean optionThree = false;

    public ModuleOptions(JSONArray json) {
        if (json != null && json.length() > 0) {
            for (int x = 0; x < json.length(); x++) {
                try {
                    boolean isYes;
                    JSONObject option = json.getJSONObject(x);
                    int code = option.optInt("MODULE_OPTION_CODE", -1);
                    // A missing value becomes N/A, which counts as no.
                    isYes = option.optString("MODULE_OPTION_VALUE", "N/A").equals("YES");
                    switch (code) {
                        case 1:
                            optionOne = isYes;
                            break;
                        case 2:
                            optionTwo = isYes;
                            break;
                        case 3:
                            optionThree = isYes;
                            break;
                    }
                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Logger.logFatal(LOG_TAG, e.getMessage());
                }
            }
        }
    }

    public boolean getOptionTwo() {
        return optionTwo;
    }

    public boolean getOptionOne() {
        return optionOne;
    }

    public boolean getOptionThree() {
        return optionThree;
    }

    /**
     * These named accessors alias the numbered getters; isEnabled and isSaved both read option
     * two.
     */
    public boolean isModuleRequired() { return optionOne; }

    public boolean isEnabled() { return optionTwo; }

    public boolean isSaved() { return optionTwo; }

    public boolean isPictureRequired() { return optionThree; }
}
