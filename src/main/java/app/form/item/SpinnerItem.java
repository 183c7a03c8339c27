/*
 * Builds a spinner form item whose choices come from ITEM_SELECTIONS and whose selected value is
 * set by parseOptions when an option with code 3 is present.
 */
package app.form.item;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SpinnerItem extends ItemBase {
    private final List<Selection> options;
    /**
     * Stays empty unless a code 3 option supplies a value.
     */
    private String selectedValue = "";

    public SpinnerItem(JSONObject json, Boolean hasValue) {
        this.options = new ArrayList<>();
        this.setHasValue(hasValue);
        this.setLabel(json.optString("ITEM_LABEL", "ITEM NAME N/A"));
        this.setId(json.optInt("ITEM_ID", -1));
        if (this.hasValue()) {
            this.setValue(json.optString("ITEM_VALUE", ""));
        }
        this.parseOptions(this, json);
        this.parseSelections(options, json.optJSONArray("ITEM_SELECTIONS"));
    }

    public List<Selection> getOptions() {
        return options;
    }

    /**
     * Returns a new list of the option values in parse order; e.g. options A and B give [A, B].
     */
    public List<String> getOptionValues() {
        List<String> values = new ArrayList<>();
        for (Selection opt : options) {
            values.add(opt.getValue());
        }
        return values;
    }

    public String getSelectedValue() {
        return selectedValue;
    }

    public void setSelectedValue(String value) {
        selectedValue = value;
    }
}
