/*
 * Holds four integer resource identifiers as constants set in a static initializer, so other code
 * can refer to them by field name.
 */
package app.res;

public final class MiscResIds {
    public static final int ResId7f060000;
    public static final int ResId7f060002;
    public static final int ResId7f060045;
    public static final int ResId7f060046;

    static {
        ResId7f060000 = 2131099648;
        ResId7f060002 = 2131099650;
        ResId7f060045 = 2131099717;
        ResId7f060046 = 2131099718;
    }
}
