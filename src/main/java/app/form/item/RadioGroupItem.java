/*
 * Builds a radio-group form item from its JSON, parsing the shared fields and options through
 * ItemBase and its choices into Selection entries.
 */
package app.form.item;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioGroupItem extends ItemBase {
    private final List<Selection> selections;

    public RadioGroupItem(JSONObject json, Boolean hasValue) {
        this.setHasValue(hasValue);
        this.selections = new ArrayList<>();
        this.setLabel(json.optString("ITEM_LABEL", "ITEM NAME N/A"));
        this.setId(json.optInt("ITEM_ID", -1));
        // Only items created with hasValue true read ITEM_VALUE; others keep an empty value.
        if (this.hasValue()) {
            this.setValue(json.optString("ITEM_VALUE", ""));
        }
        this.parseOptions(this, json);
        JSONArray selectionValues = json.optJSONArray("ITEM_SELECTIONS");
        // A missing ITEM_SELECTIONS array leaves the list empty.
        if (selectionValues != null) {
            this.parseSelections(selections, selectionValues);
        }
    }

    public List<Selection> getSelections() {
        return selections;
    }
}
