/*
 * Builds a text-input form item whose text and multiline flag start as empty and false, and are
 * filled by parseOptions during construction from options with codes 5 and 2.
 */
package app.form.item;

import org.json.JSONObject;

public class TextInputItem extends ItemBase {
    private String text = "";
    private boolean multiline = false;

    public TextInputItem(JSONObject json, Boolean hasValue) {
        this.setHasValue(hasValue);
        this.setLabel(json.optString("ITEM_LABEL", "ITEM NAME N/A"));
        this.setId(json.optInt("ITEM_ID", -1));
        if (this.hasValue()) {
            this.setValue(json.optString("ITEM_VALUE", ""));
        }
        this.parseOptions(this, json);
    }

    public String getText() {
        return text;
    }

    public boolean isMultiline() {
        return multiline;
    }

    /**
     * parseOptions calls this with the raw option value, or N/A when it is missing.
     */
    public void setText(String text) {
        this.text = text;
    }

    public void setMultiline(boolean multiline) {
        this.multiline = multiline;
    }
}
