/*
 * Sets an EditText's keyboard from a small enum: NUMBER and FLOAT get a signed decimal number
 * keyboard, while STRING and every other value, including FRACTION, get text input with all
 * characters capitalised.
 */
package app.util;

import android.widget.EditText;

public class InputTypes {

    public static void setInputType(EditText tv, InputType type) {
        switch (type) {
            case NUMBER:
            case FLOAT:
                tv.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                        | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED
                        | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case STRING:
            default:
                tv.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                        | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        }
    }

    public enum InputType {
        STRING, NUMBER, FLOAT, FRACTION
    }

}
