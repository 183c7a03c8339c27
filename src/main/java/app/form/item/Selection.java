/*
 * Immutable pair of a choice's display value and whether it starts selected, filled by the item
 * parsers.
 */
package app.form.item;

public class Selection {
    private final Boolean selected;
    private final String value;

    public Selection(String value, Boolean selected) {
        this.value = value;
        this.selected = selected;
    }

    public Boolean isSelected() {
        return selected;
    }

    public String getValue() {
        return value;
    }
}
