/*
 * A dialog with a title, an optional message, a text field limited to 255 characters and two
 * buttons. The submit button hides the keyboard and passes the text to onSubmit, while the confirm
 * button passes the text and the clicked view to onConfirm. Either button then dismisses the
 * dialog, which is not cancelable. show must run before any click, because the handlers dismiss
 * the dialog stored there.
 */
package com.mivolix.core.ui.e;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;

public class PromptDialog {

    private final PromptListener listener;

    private final Activity activity;

    private String title;

    private final String message;

    private Button confirmButton = null;

    private Button submitButton = null;

    private AlertDialog dialog = null;

    private String confirmText = null;

    private String submitText = null;

    /**
     * str3 is the submit button label and str4 the confirm label; null keeps the labels from the
     * layout.
     */
    public PromptDialog(PromptListener promptListener, Activity activity, String str, String str2, String str3, String str4) {
        this.listener = promptListener;
        this.activity = activity;
        this.title = str;
        this.message = str2;
        this.submitText = str3;
        this.confirmText = str4;
    }

    /**
     * The text is read before dismissing, and the keyboard mode is set to hidden (2) before the
     * listener runs.
     */
    private void onConfirmClick(EditText editText, View view) {
        String text = editText.getText().toString();
        this.activity.getWindow().setSoftInputMode(2);
        PromptListener promptListener = this.listener;
        if (promptListener != null) {
            promptListener.onConfirm(text, view);
        }
        this.dialog.dismiss();
    }

    private void onSubmitClick(EditText editText, View view) {
        String text = editText.getText().toString();
        InputMethodManager inputMethodManager = (InputMethodManager) this.activity.getSystemService("input_method");
        if (inputMethodManager != null) {
            // Closes the keyboard through the field's window token before the text is handed on.
            inputMethodManager.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
        }
        this.listener.onSubmit(text);
        this.dialog.dismiss();
    }

    public void show() {
        Activity activity = this.activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View inflate = activity.getLayoutInflater().inflate(R.layout.dialog_content_prompt, null);
        TextView textView = (TextView) inflate.findViewById(R.id.prompt_title_tv);
        TextView textView2 = (TextView) inflate.findViewById(R.id.prompt_message_tv);
        EditText editText = (EditText) inflate.findViewById(R.id.prompt_input_edittext);
        // LengthFilter stops input at 255 characters, so callers never receive a longer string.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
        this.submitButton = (Button) inflate.findViewById(R.id.submit_btn);
        this.confirmButton = (Button) inflate.findViewById(R.id.prompt_confirm_btn);
        textView.setText(this.title);
        String str = this.message;
        if (str != null) {
            textView2.setText(str);
        }
        String str2 = this.confirmText;
        if (str2 != null) {
            this.confirmButton.setText(str2);
        }
        String str3 = this.submitText;
        if (str3 != null) {
            this.submitButton.setText(str3);
        }
        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                PromptDialog.this.onConfirmClick(editText, view);
            }
        });
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                PromptDialog.this.onSubmitClick(editText, view);
            }
        });
        builder.setView(inflate);
        builder.setCancelable(false);
        builder.create();
        AlertDialog show = builder.show();
        // Stored so both click handlers can dismiss the same dialog that is on screen.
        this.dialog = show;
        this.activity.getWindow().setSoftInputMode(2);
    }

    public interface PromptListener {
         void onSubmit(String str);

         void onConfirm(String str, View view);
    }
}
