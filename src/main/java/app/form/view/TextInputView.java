/*
 * Wraps a labelled EditText set up from a TextInputItem: an optional initial value, an optional
 * lock, and either a multiline style of up to ten lines or a keyboard type picked from the item's
 * text kind. validate rejects blank or whitespace-only input by putting the required error on the
 * field and setting hasError. The text watcher clears that error on the next edit, so the flag
 * tracks whether an error is showing.
 */
package app.form.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;
import app.form.item.TextInputItem;

public class TextInputView extends LinearLayout {

    private final Context context;
    private boolean required, hasError;
    private EditText input;
    private TextView label;
    private int itemId;
    private Boolean multiline;
    /**
     * Stays empty for multiline items, because setInputType is skipped for them.
     */
    private String inputType = "";

    public TextInputView(Context context, Object textInputItem) {
        super(context);
        this.context = context;
        TextInputItem item = (TextInputItem) textInputItem;
        itemId = item.getId();
        required = item.isRequired();
        hasError = false;
        LayoutInflater inflater = LayoutInflater.from(context);
        multiline = item.isMultiline();

        View layout = inflater.inflate(R.layout.text_input_item, null);
        label = (TextView) layout.findViewById(R.id.TEXT_INPUT_LABEL);
        label.setText(item.getLabel());
        input = (EditText) layout.findViewById(R.id.TEXT_INPUT_FIELD);
        input.setTag(item.getLabel());

        //**** Lock the field if it came set and had a flag set
        input.setEnabled(!item.hasValue() || !item.isReadOnly());

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The flag avoids calling setError on every keystroke; only the first edit after
                // validate's error clears it.
                if (hasError) {
                    input.setError(null);
                    hasError = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        if (item.hasValue()) {
            // This runs after the watcher is attached, but hasError is still false, so loading the
            // value clears nothing.
            input.setText(item.getValue());
        }

        // Multiline and typed input exclude each other: a multiline item ignores the item's text
        // kind.
        if (multiline) {
            applyMultilineStyle();
        } else {
            setInputType(item);
        }
        // Always passed false, so every field shows a Next action on the keyboard.
        setInputMethodOptions(false);
        LayoutParams itemParams;
        itemParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        itemParams.setMargins(0,0,0,3);
        layout.setLayoutParams(itemParams);
        addView(layout);
    }

    private void applyMultilineStyle() {
        // setLines(10) fixes both bounds at ten, then setMinLines(1) lowers the minimum, so the
        // field grows from one line to ten and then scrolls.
        input.setLines(10);
        input.setMaxLines(10);
        input.setMinLines(1);
        input.setGravity(Gravity.END | Gravity.TOP);
        input.setVerticalScrollBarEnabled(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    }

    /**
     * Pairs setError with the flag the text watcher checks, so the error is cleared on the next
     * edit.
     */
    private void showError() {
        input.setError(context.getString(R.string.FIELD_REQUIRED));
        hasError = true;
    }

    private void setInputMethodOptions(boolean lastItem) {
        int options;
        if (lastItem) {
            options = EditorInfo.IME_ACTION_DONE;
        } else {
            options = EditorInfo.IME_ACTION_NEXT;
        }
        input.setImeOptions(options);
    }

    private void setInputType(TextInputItem item) {

        int option;
        this.inputType = item.getText();
        // Switching on a null string throws NullPointerException. Any other unmatched value, such
        // as an empty string, falls through to plain capitalised text.
        switch (item.getText()) {
            case "EMAIL":
                option = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                input.setInputType(option);
                break;
            case "ADDRESS":
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
                break;
            case "NUMBER":
                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case "PHONE":
                input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_CLASS_PHONE);
                break;
            case "TIME_AND_DATE":
                input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_NORMAL);
                break;
            default:
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        }
    }

    public void clear() {
        input.setText("");
    }

    public boolean validate() {
        // Whitespace-only text counts as empty. The required flag is not consulted here.
        if (input.getText().toString().trim().equals("")) {
            showError();
            return false;
        }
        return true;
    }

    public boolean getRequired() {
        return required;
    }

    public int getItemId() {
        return itemId;
    }

    public String getLabel() {
        // Returned trimmed, like getText.
        return label.getText().toString().trim();
    }

    public String getText() {
        return input.getText().toString().trim();
    }

    public TextInputView getItem() {
        return this;
    }

    public String getInputType(){
        return this.inputType;
    }

    public Boolean getMultiline(){
        return  this.multiline;
    }

}
