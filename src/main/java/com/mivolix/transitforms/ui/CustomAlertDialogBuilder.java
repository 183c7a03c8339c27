package com.mivolix.transitforms.ui;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The forms' dialog builder: an AlertDialog.Builder taking its title and message as text.
 */
public class CustomAlertDialogBuilder extends AlertDialog.Builder {

    public CustomAlertDialogBuilder(Context context) {
        super(context);
    }

    public CustomAlertDialogBuilder setTitleText(String title) {
        setTitle(title);
        return this;
    }

    public CustomAlertDialogBuilder setMessageText(String message) {
        setMessage(message);
        return this;
    }
}
