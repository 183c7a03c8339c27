/*
 * Shared defaults: -1 for missing ids and times, false for missing flags.
 */
package app.form.loader;

public class FormConstants {
    public static final Long DEFAULT_ID = -1L;
    public static final Boolean DEFAULT_FLAG = false;
}
