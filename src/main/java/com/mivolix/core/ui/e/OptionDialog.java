/*
 * Wraps an AlertDialog with a title, a message and either one confirm button or a cancel and
 * confirm pair, and reports the choice to an OptionListener along with the caller's request code.
 * Constructors store the texts, the setters can change them before show, and show inflates the
 * layout, picks the button row, wires the clicks and keeps the dialog. The click handlers use the
 * stored dialog to close it. The dialog is not cancelable, so only the buttons close it.
 */
package com.mivolix.core.ui.e;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mivolix.android.safefleet.R;

public class OptionDialog {

    /**
     * Passed back unchanged to the listener; it stays null with the two-argument constructor.
     */
    private Integer requestCode = null;

    private final OptionListener listener;

    private final Activity activity;

    private String title;

    private String message;

    private Button confirmButton = null;

    private Button cancelButton = null;

    private AlertDialog dialog = null;

    private String confirmText = null;

    private String cancelText = null;

    /**
     * Starts true in every constructor; false leaves only the single confirm button.
     */
    private Boolean twoButtons;

    /**
     * Static, so each new instance overwrites it with its own activity's inflater, and show uses
     * whatever was set last.
     */
    private static LayoutInflater inflater;

    public OptionDialog( OptionListener optionListener,  Activity activity) {
        this.listener = optionListener;
        this.activity = activity;
        this.title = null;
        this.message = null;
        this.twoButtons = true;
        inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
    }

    public OptionDialog( OptionListener optionListener,  Activity activity,  String str,  String str2,  Integer num) {
        this.listener = optionListener;
        this.activity = activity;
        this.title = str;
        this.message = str2;
        this.requestCode = num;
        this.twoButtons = true;
        inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
    }

    public OptionDialog( OptionListener optionListener,  Activity activity,  String str,  String str2,  Integer num, String str3, String str4) {
        this.listener = optionListener;
        this.activity = activity;
        this.title = str;
        this.message = str2;
        this.requestCode = num;
        this.twoButtons = true;
        this.cancelText = str4;
        this.confirmText = str3;
        inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
    }

    private void bindButtons(View view) {
        this.cancelButton = (Button) view.findViewById(R.id.cancel_btn);
        this.confirmButton = (Button) view.findViewById(R.id.confirm_btn);
    }

    /**
     * The keyboard is hidden (mode 2) and the listener, if any, is told before the dialog is
     * dismissed.
     */
    private void onCancelClick(View view) {
        this.activity.getWindow().setSoftInputMode(2);
        OptionListener optionListener = this.listener;
        if (optionListener != null) {
            optionListener.onCancelled(this.requestCode);
        }
        this.dialog.dismiss();
    }

    private void onConfirmClick(View view) {
        this.activity.getWindow().setSoftInputMode(2);
        OptionListener optionListener = this.listener;
        if (optionListener != null) {
            optionListener.onConfirmed(this.requestCode);
        }
        this.dialog.dismiss();
    }

    public void setMessage(String str) {
        this.message = str;
    }

    public void setTitle(String str) {
        this.title = str;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        View inflate = inflater.inflate(R.layout.dialog_content_option, null);
        TextView textView = (TextView) inflate.findViewById(R.id.dialog_title_tv);
        TextView textView2 = (TextView) inflate.findViewById(R.id.dialog_message_tv);
        // First bound to the single-button row. In two-button mode bindButtons rebinds it to the
        // pair's confirm button, so the click listener set after the if goes on whichever button
        // is visible.
        this.confirmButton = (Button) inflate.findViewById(R.id.single_confirm_btn);
        String str = this.confirmText;
        if (str != null) {
            this.confirmButton.setText(str);
        }
        LinearLayout linearLayout = (LinearLayout) inflate.findViewById(R.id.single_btn_layout);
        LinearLayout linearLayout2 = (LinearLayout) inflate.findViewById(R.id.double_btn_layout);
        // The pair row starts hidden and is shown only in two-button mode, when the single row is
        // hidden instead.
        linearLayout2.setVisibility(8);
        textView.setText(this.title);
        textView2.setText(this.message);
        builder.setView(inflate);
        builder.setCancelable(false);
        if (this.twoButtons) {
            linearLayout.setVisibility(8);
            linearLayout2.setVisibility(0);
            bindButtons(inflate);
            String str2 = this.cancelText;
            if (str2 != null) {
                this.cancelButton.setText(str2);
            }
            String str3 = this.confirmText;
            if (str3 != null) {
                this.confirmButton.setText(str3);
            }
            this.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View view) {
                    OptionDialog.this.onCancelClick(view);
                }
            });
        }
        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                OptionDialog.this.onConfirmClick(view);
            }
        });
        builder.create();
        // The dialog that builder.show creates and displays is the one kept for the click handlers
        // to dismiss.
        this.dialog = builder.show();
        // Mode 2 asks for the soft keyboard to be hidden when the dialog opens.
        this.activity.getWindow().setSoftInputMode(2);
    }

    public void setHasButtons(Boolean bool) {
        this.twoButtons = bool;
    }

    public interface OptionListener {
         void onConfirmed(Integer num);

         void onCancelled(Integer num);
    }
}
