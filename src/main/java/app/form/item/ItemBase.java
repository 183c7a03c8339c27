/*
 * Holds the fields every form item shares and parses the two JSON arrays that item constructors
 * hand to it. Subclass constructors set hasValue before reading ITEM_VALUE, then call parseOptions
 * and, where they keep choices, parseSelections. parseOptions sets the required and read-only
 * flags on this object. It also pushes type-specific options into the item passed in when that
 * item is a TextInputItem or SpinnerItem. Setters here are package-private or private, so outside
 * this package these fields can only be read.
 */
package app.form.item;

import app.form.loader.FormConstants;
import app.form.loader.OptionCodes;
import app.util.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemBase {
    private static final String LOG_TAG = "b";
    private String label = "";
    private Boolean hasValue = false;
    private Boolean required = false;
    private String value = "";
    private int id = -1;
    private boolean readOnly = false;

    /**
     * Appends one Selection per entry, defaulting the value to N/A and the flag to false. The try
     * wraps the whole loop, so a non-object entry stops parsing there and keeps the entries
     * already added.
     */
    void parseSelections(List<Selection> selections, JSONArray jsonSelections) {
        try {
            for (int x = 0; x < jsonSelections.length(); x++) {
                selections.add(
                        new Selection(
                                jsonSelections.getJSONObject(x)
                                        .optString("ITEM_SELECTION_VALUE", "N/A")
                                ,
                                jsonSelections.getJSONObject(x)
                                        .optBoolean(
                                                "IS_SELECTED", FormConstants.DEFAULT_FLAG
                                        )
                        )
                );
            }
        } catch (JSONException e) {
            Logger.logWarning(LOG_TAG, e.getMessage());
        }
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public Boolean isRequired() {
        return required;
    }

    public int getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public Boolean hasValue() {
        return hasValue;
    }

    @SuppressWarnings("all")
    void parseOptions(Object item, JSONObject json) {
        JSONArray jsonOptions = json.optJSONArray("ITEM_OPTIONS");
        if (jsonOptions != null) {
            for (int x = 0; x < jsonOptions.length(); x++) {
                try {
                    JSONObject option = jsonOptions.getJSONObject(x);
                    int optCode = option.optInt("ITEM_OPTION_CODE", -1);
                    String optionName = OptionCodes.optionKeyForCode(optCode);
                    switch (optionName) {
                        case "IS REQUIRED":
                            setRequired(
                                    option.optString("ITEM_OPTION_VALUE", "NO").equals("YES")
                            );
                            break;
                        case "IS MULTILINE":
                            if (item instanceof TextInputItem) {
                                ((TextInputItem) item).setMultiline(
                                        option.optString("ITEM_OPTION_VALUE", "NO").equals("YES")
                                );
                            }
                            break;
                        // Code 3 stores the raw option value, or N/A, as the spinner's selected
                        // value.
                        case "SPINNER DATA TYPE":
                            if (item instanceof SpinnerItem) {
                                ((SpinnerItem) item).setSelectedValue(
                                        option.optString("ITEM_OPTION_VALUE", "N/A")
                                );
                            }
                            break;
                        case "TEXT DATA TYPE":
                            break;
                        case "TYPE OF INPUT":
                            if (item instanceof TextInputItem) {
                                ((TextInputItem) item).setText(
                                        option.optString("ITEM_OPTION_VALUE", "N/A")
                                );
                            }
                            break;
                        // Unlike the YES/NO options, this one reads a JSON boolean; a missing
                        // value gives false.
                        case "IS_NOT_EDITABLE":
                            setReadOnly(
                                    option.optBoolean("ITEM_OPTION_VALUE", FormConstants.DEFAULT_FLAG)
                            );
                    }
                } catch (JSONException e) {
                    Logger.logWarning(LOG_TAG, e.getMessage());
                }
            }
        }
    }

    void setHasValue(Boolean hasValue) {
        this.hasValue = hasValue;
    }

    void setId(int id) {
        this.id = id;
    }

    void setValue(String value) {
        this.value = value;
    }

    void setLabel(String label) {
        this.label = label;
    }


    private void setRequired(Boolean required) {
        this.required = required;
    }

    private void setReadOnly(Boolean state) {
        this.readOnly = state;
    }
}
