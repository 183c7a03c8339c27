package com.mivolix.android.transitcheck.model;

import android.util.SparseArray;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;

/**
 * Contains information on all displayed InspectionFlags
 */
public class InspectionFlag {

    private static final String TAG = "i";
    /**
     * Both stay -1 when the JSON omits them.
     */
    private int flagCode = -1;
    private int flagValue = -1;

    /**
     * No-Args Constructor
     */
    public InspectionFlag() {}

    /**
     * Converts a JSON array to a collection of InspectionFlag instances
     *
     * @param jsonArray the json array to be converted
     * @return the InspectionFlag instances
     */
    static SparseArray<InspectionFlag> parseList(JSONArray jsonArray) {
        // Flags are keyed by flag code. SparseArray.append replaces an existing key, so a
        // duplicate code keeps only the last flag, and all flags without FLAG_CODE share key -1.
        SparseArray<InspectionFlag> values = new SparseArray<>();

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    InspectionFlag inspectionFlag = new InspectionFlag();
                    // A non-object element throws here; it is logged and skipped, and the loop
                    // goes on.
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // Extracts the Values
                    inspectionFlag.setFlagCode(jsonObject.optInt(
                            "FLAG_CODE", -1));
                    inspectionFlag.setFlagValue(jsonObject.optInt(
                            "FLAG_VALUE", -1));


                    // Adds the flag with a key value of the flag code
                    values.append(inspectionFlag.flagCode, inspectionFlag);

                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Logger.logFatal(TAG, e.getMessage());
                }
            }
        }

        return values;
    }

    /**
     * Get the flag value
     *
     * @return Value of the flag
     */
    public int getFlagValue() {
        return flagValue;
    }

    /**
     * Set the Flag Code
     *
     * @param flagCode Flag Code to set
     */
    public void setFlagCode(int flagCode) {
        this.flagCode = flagCode;
    }

    /**
     * Set the Flag Value
     *
     * @param flagValue Flag Value
     */
    public void setFlagValue(int flagValue) {
        this.flagValue = flagValue;
    }
}
