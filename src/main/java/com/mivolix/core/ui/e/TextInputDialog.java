/*
 * A dialog that asks for one line of text, optionally pre-filled and limited to 255 characters,
 * with one primary button or a primary and secondary pair. The primary button hides the keyboard
 * and sends the text to onSubmit, while the secondary button sends the text and the view to
 * onConfirm. secondaryEnabled starts null and show unboxes it, so setSecondaryEnabled must be
 * given a non-null value before show. Focusing the field forces the keyboard open on the dialog's
 * window.
 */
package com.mivolix.core.ui.e;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;

import java.util.Objects;

public class TextInputDialog {

    private final InputListener listener;

    private final Activity activity;

    private String title;

    private final String message;

    private Button confirmButton = null;

    private Button cancelButton = null;

    private AlertDialog dialog = null;

    private Boolean secondaryEnabled = null;

    private String cancelText = null;

    private String confirmText = null;

    private String initialText = null;

    /**
     * str3 labels the confirm button, str4 labels the cancel button and str5 pre-fills the field;
     * null leaves each as in the layout.
     */
    public TextInputDialog(InputListener inputListener, Activity activity, String str, String str2, String str3, String str4, String str5) {
        this.listener = inputListener;
        this.activity = activity;
        this.title = str;
        this.message = str2;
        this.confirmText = str3;
        this.cancelText = str4;
        this.initialText = str5;
    }

    private void bindButtons(View view) {
        this.cancelButton = (Button) view.findViewById(R.id.cancel_btn);
        this.confirmButton = (Button) view.findViewById(R.id.confirm_btn);
    }

    /**
     * Wired to the cancel button, yet it reports through onConfirm with the text and the clicked
     * view.
     */
    private void onSecondaryClick(EditText editText, View view) {
        String text = editText.getText().toString();
        this.activity.getWindow().setSoftInputMode(2);
        InputListener inputListener = this.listener;
        if (inputListener != null) {
            inputListener.onConfirm(text, view);
        }
        this.dialog.dismiss();
    }

    /**
     * Wired to the confirm button; it closes the keyboard and reports the text through onSubmit.
     */
    private void onPrimaryClick(EditText editText, View view) {
        String text = editText.getText().toString();
        InputMethodManager inputMethodManager = (InputMethodManager) this.activity.getSystemService("input_method");
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
        }
        this.listener.onSubmit(text);
        this.dialog.dismiss();
    }

    public void show() {
        Activity activity = this.activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View inflate = activity.getLayoutInflater().inflate(R.layout.dialog_content_input, null);
        TextView textView = (TextView) inflate.findViewById(R.id.dialog_title_tv);
        TextView textView2 = (TextView) inflate.findViewById(R.id.dialog_message_tv);
        EditText editText = (EditText) inflate.findViewById(R.id.dialog_input_edittext);
        String str = this.initialText;
        if (str != null) {
            editText.setText(str);
        }
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean z) {
                // Mode 5 keeps the soft keyboard visible while the field has focus. The dialog
                // field is read here, and requestFocus at the end of show runs only after it is
                // set.
                if (z) {
                    Window window = TextInputDialog.this.dialog.getWindow();
                    Objects.requireNonNull(window);
                    window.setSoftInputMode(5);
                }
            }
        });
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
        // First bound to the single-button row; in two-button mode bindButtons rebinds it to the
        // pair's confirm button before its click listener is set.
        this.confirmButton = (Button) inflate.findViewById(R.id.single_confirm_btn);
        LinearLayout linearLayout = (LinearLayout) inflate.findViewById(R.id.single_btn_layout);
        LinearLayout linearLayout2 = (LinearLayout) inflate.findViewById(R.id.double_btn_layout);
        linearLayout2.setVisibility(8);
        textView.setText(this.title);
        String str2 = this.message;
        if (str2 != null) {
            textView2.setText(str2);
        }
        builder.setView(inflate);
        builder.setCancelable(false);
        // With the pair shown, cancel_btn goes to onSecondaryClick and confirm_btn to
        // onPrimaryClick.
        if (this.secondaryEnabled) {
            linearLayout.setVisibility(8);
            linearLayout2.setVisibility(0);
            bindButtons(inflate);
            String str3 = this.cancelText;
            if (str3 != null) {
                this.cancelButton.setText(str3);
            }
            String str4 = this.confirmText;
            if (str4 != null) {
                this.confirmButton.setText(str4);
            }
            this.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TextInputDialog.this.onSecondaryClick(editText, view);
                }
            });
        }
        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextInputDialog.this.onPrimaryClick(editText, view);
            }
        });
        builder.create();
        AlertDialog show = builder.show();
        this.dialog = show;
        // Gaining focus here fires the listener above, which opens the keyboard on the already
        // shown dialog.
        editText.requestFocus();
    }

    public void setSecondaryEnabled(Boolean bool) {
        this.secondaryEnabled = bool;
    }

    public interface InputListener {
         void onSubmit(String str);

         void onConfirm(String str, View view);
    }
}
