package com.mivolix.android.transitcheck.model;

import org.json.JSONObject;

/**
 * Contains all fields required to uniquely identify how an InspectionItem should be displayed
 */
public class DisplayConfig {

    /**
     * Codes are 0 when no JSON object is given and -1 when a key is missing; both fail the
     * positive checks in InspectionItem.isValid.
     */
    private int displayDataTypeCode;
    private int itemTypeCode;
    private int displayMethodCode;
    private int dataTypeCode;

    /**
     * Never returns null; a null object yields an instance with all codes 0.
     */
    static DisplayConfig fromJson(JSONObject jsonObject) {
        DisplayConfig parameter = new DisplayConfig();
        if (jsonObject != null) {
            parameter.displayDataTypeCode = jsonObject.optInt(
                    "ITEM_DISPLAY_DATA_TYPE_CODE", -1
            );
            parameter.itemTypeCode = jsonObject.optInt(
                    "ITEM_TYPE_CODE", -1
            );
            parameter.displayMethodCode = jsonObject.optInt(
                    "ITEM_DISPLAY_METHOD_CODE", -1
            );
            parameter.dataTypeCode = jsonObject.optInt(
                    "DATA_TYPE_CODE", -1
            );

            // Abbreviations are read but not kept
            jsonObject.optString(
                    "ITEM_DISPLAY_DATA_TYPE_ABBR", ""
            );
            jsonObject.optString(
                    "ITEM_TYPE_ABBR", ""
            );
            jsonObject.optString(
                    "ITEM_DISPLAY_METHOD_ABBR", ""
            );
            jsonObject.optString(
                    "DATA_TYPE_ABBR", ""
            );
        }
        return parameter;
    }

    /**
     * @return this display config's data type code
     */
    public int getDataTypeCode() {
        return dataTypeCode;
    }

    /**
     * @return Get this display config's display data type code
     */
    public int getDisplayDataTypeCode() {
        return displayDataTypeCode;
    }

    /**
     * @return This display config's display method code
     */
    public int getDisplayMethodCode() {
        return displayMethodCode;
    }

    /**
     * @return This display config's item type code
     */
    public int getItemTypeCode() {
        return itemTypeCode;
    }
}
