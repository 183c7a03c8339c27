package com.mivolix.android.transitcheck.model;

import android.util.SparseArray;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;

/**
 * Contains information on all displayed InspectionParameters
 */
public class InspectionParameter {

    private static final String TAG = "j";
    /**
     * A default-constructed parameter has value -1, but parseList stores Integer.MIN_VALUE when
     * PARAMETER_VALUE is missing.
     */
    private int parameterCode = -1;
    private int parameterValue = -1;

    /**
     * No-Args Constructor
     */
    public InspectionParameter() {}

    /**
     * Converts a JSON array to a collection of InspectionParameter instances
     *
     * @param jsonArray the json array to be converted
     * @return the InspectionParameter instances
     */
    static SparseArray<InspectionParameter> parseList(JSONArray jsonArray) {
        // Keyed by parameter code: a duplicate code keeps only the last entry, and entries without
        // PARAMETER_CODE share key -1.
        SparseArray<InspectionParameter> values = new SparseArray<>();

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    InspectionParameter inspectionParameter = new InspectionParameter();
                    // A non-object element throws here; it is logged and skipped, and the loop
                    // goes on.
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // Extracts the Values
                    inspectionParameter.setParameterCode(jsonObject.optInt(
                            "PARAMETER_CODE", -1));
                    // Integer.MIN_VALUE marks a missing value, so it can be told apart from a sent
                    // -1.
                    inspectionParameter.setParameterValue(jsonObject.optInt(
                            "PARAMETER_VALUE", Integer.MIN_VALUE));
                    inspectionParameter.setParameterAbbr(jsonObject.optString(
                            "PARAMETER_ABBR", ""));

                    // Adds the parameter with a key value of the parameter code
                    values.append(inspectionParameter.parameterCode, inspectionParameter);

                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Logger.logFatal(TAG, e.getMessage());
                }
            }
        }

        return values;
    }

    /**
     * @return Get this Parameter's Parameter Value
     */
    public int getParameterValue() {
        return parameterValue;
    }

    /**
     * Accepts the parameter abbreviation; the value is not stored
     *
     * @param parameterAbbr the value of the parameter abbreviation
     */
    public void setParameterAbbr(String parameterAbbr) {}

    /**
     * Sets Parameter Code
     *
     * @param parameterCode Parameter Code value
     */
    public void setParameterCode(int parameterCode) {
        this.parameterCode = parameterCode;
    }

    /**
     * Sets Parameter Value
     *
     * @param parameterValue the value to be set
     */
    public void setParameterValue(int parameterValue) {
        this.parameterValue = parameterValue;
    }
}
