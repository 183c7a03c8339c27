/*
 * Immutable event that carries one string value, read back through getValue.
 */
package app.drawer;

public class RegularDrawerEvent {
    private final String value;

    RegularDrawerEvent(String initValue, String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
