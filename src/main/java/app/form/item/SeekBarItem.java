/*
 * Builds a seek-bar form item from JSON using only the shared ItemBase fields and options, with no
 * state of its own.
 */
package app.form.item;

import org.json.JSONObject;

public class SeekBarItem extends ItemBase {
    public SeekBarItem(JSONObject json, Boolean hasValue) {
        this.setHasValue(hasValue);
        this.setLabel(json.optString("ITEM_LABEL", "ITEM NAME N/A"));
        this.setId(json.optInt("ITEM_ID", -1));
        if (this.hasValue()) {
            this.setValue(json.optString("ITEM_VALUE", ""));
        }
        this.parseOptions(this, json);
    }
}
