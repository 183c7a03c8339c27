/*
 * Fixed lookups from integer codes to string keys. optionKeyForCode feeds the switch in
 * ItemBase.parseOptions, and inputTypeForCode names item types. Any code not listed, such as 4 for
 * options, returns an empty string.
 */
package app.form.loader;

public class OptionCodes {
    public static String optionKeyForCode(int code) {
        switch (code) {
            case 1:
                return "IS REQUIRED";
            case 2:
                return "IS MULTILINE";
            case 3:
                return "SPINNER DATA TYPE";
            case 5:
                return "TYPE OF INPUT";
            // This code maps to the key that parseOptions reads as a JSON boolean.
            case 1337:
                return "IS_NOT_EDITABLE";
            default:
                return "";
        }
    }

    public static String inputTypeForCode(int code) {
        switch (code) {
            case 1:
                return "TEXT";
            case 2:
                return "NUMBER";
            case 3:
                return "SPINNER";
            case 4:
                return "CHECKBOX";
            case 5:
                return "RADIO_GROUP";
            case 6:
                return "SEEK_BAR";
            case 7:
                return "MODULE_SIGNATURE";
        }
        return "";
    }
}
