package com.mivolix.android.transitcheck.model;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;

/**
 * Represents the criteria for a single Inspection Item
 */
class Criteria {

    private static final String TAG = "l";
    /**
     * Instances from parseList have codes of -1 when missing and values of "" when missing, never
     * null.
     */
    private int criteriaCode;
    private int outcomeCode;
    private String value1;
    private String value2;

    /**
     * Converts an JSON array to a collection of Criteria instances
     *
     * @param jsonArray the json array to be converted
     * @return the collection of Criteria instances
     */
    static ArrayList<Criteria> parseList(JSONArray jsonArray) {
        // List order follows the JSON array, and it matters: the numeric and text match methods
        // return the first matching criteria. Never null; non-object elements are logged and
        // skipped.
        ArrayList<Criteria> values = new ArrayList<>();

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    Criteria criteria = new Criteria();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // Extracts the Values
                    criteria.setCriteriaCode(jsonObject.optInt(
                            "CRITERIA_CODE", -1));
                    // A missing outcome gives -1, which a match method then returns as the
                    // outcome; in matchStringCriteria any higher matching outcome replaces it.
                    criteria.setOutcomeCode(jsonObject.optInt(
                            "CRITERIA_OUTCOME_CODE", -1));
                    criteria.setValue1(jsonObject.optString(
                            "VALUE_1", ""));
                    criteria.setValue2(jsonObject.optString(
                            "VALUE_2", ""));
                    // The abbreviations are read but discarded by their no-op setters.
                    criteria.setCriteriaAbbr(jsonObject.optString(
                            "CRITERIA_ABBR", ""));
                    criteria.setOutcomeAbbr(jsonObject.optString(
                            "CRITERIA_OUTCOME_ABBR", ""));

                    values.add(criteria);

                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Logger.logFatal(TAG, e.getMessage());
                }
            }
        }

        return values;
    }

    /**
     * Sets Criteria Code
     * @param criteriaCode the value to be set
     */
    private void setCriteriaCode(int criteriaCode) {
        this.criteriaCode = criteriaCode;
    }

    /**
     * Accepts the criteria abbreviation; the value is not stored
     * @param criteriaAbbr the criteria abbreviation
     */
    private void setCriteriaAbbr(String criteriaAbbr) {}

    /**
     * Sets Outcome Code
     *
     * @param outcomeCode the value to be set
     */
    private void setOutcomeCode(int outcomeCode) {
        this.outcomeCode = outcomeCode;
    }

    /**
     * Accepts the outcome abbreviation; the value is not stored
     * @param outcomeAbbr the outcome code abbreviation
     */
    private void setOutcomeAbbr(String outcomeAbbr) {}

    /**
     * Sets the Value1
     *
     * @param value1 the value to be set value 1
     */
    private void setValue1(String value1) {
        this.value1 = value1;
    }

    /**
     * Sets the Value2
     *
     * @param value2 the value to be set value 2
     */
    private void setValue2(String value2) {
        this.value2 = value2;
    }

    /**
     * Gets the criteria code
     * @return the criteria code
     */
    public int getCriteriaCode() {
        return criteriaCode;
    }

    /**
     * Gets the outcome code
     * @return this outcome code
     */
    public int getOutcomeCode() {
        return outcomeCode;
    }

    /**
     * Gets the first value
     * @return this value 1
     */
    public String getValue1() {
        return value1;
    }

    /**
     * Gets this value 2
     * @return value 2
     */
    public String getValue2() {
        return value2;
    }
}
