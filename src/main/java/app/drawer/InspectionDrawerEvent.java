/*
 * Immutable event that carries one string value, read back through getValue.
 */
package app.drawer;

public class InspectionDrawerEvent {
    private final String value;

    InspectionDrawerEvent(String initValue, String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
