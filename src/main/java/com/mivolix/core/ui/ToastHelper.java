/*
 * Shows a styled toast near the top of the screen as a warning, a success or a failure. Each
 * public method first stores the severity in a shared static field. buildToast then reads that
 * field to choose the background and text colour and replaces the static toast. Finally, showing
 * that toast is posted to the current activity's UI thread. The severity must be set before
 * buildToast runs, because the switch reads it.
 */
package com.mivolix.core.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.core.TransitCheckApplication;
import com.mivolix.android.safefleet.R;

public class ToastHelper {
    /**
     * Holds the most recently built toast. The posted lambdas read this field when they run, so
     * they show whichever toast is current at that moment.
     */
    private static Toast toast;
    private static Severity severity;
    /**
     * Y offset in pixels from the top edge; every severity sets it to 160.
     */
    private static Integer topOffset;

    private enum Severity {
        WARNING,
        SUCCESSFUL,
        UNSUCCESSFUL
    }

    private static void buildToast(String str) {
        // getColor(int, Theme) exists only from API 23, so lower versions use the single-argument
        // form.
        int sdkInt = Build.VERSION.SDK_INT;
        int colorInt;
        Context context = TransitCheckApplication.getInstance().getApplicationContext();
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService("layout_inflater");
        if (layoutInflater != null) {
            View inflate = layoutInflater.inflate(R.layout.toast_view, null);
            TextView textView = (TextView) inflate.findViewById(R.id.toast_text);
            textView.setText(str);
            // Padding values are raw pixels (left, top, right, bottom).
            textView.setPadding(24, 12, 24, 12);
            switch (severity) {
                case WARNING:
                    inflate.setBackgroundResource(R.drawable.toast_warning_background);
                    topOffset = 160;
                    Resources resources = context.getResources();
                    if (sdkInt < 23) {
                        colorInt = resources.getColor(R.color.darkGrey);
                        textView.setTextColor(colorInt);
                        break;
                    }
                    colorInt = resources.getColor(R.color.darkGrey, null);
                    textView.setTextColor(colorInt);
                    break;
                case SUCCESSFUL:
                    inflate.setBackgroundResource(R.drawable.toast_successful_background);
                    topOffset = 160;
                    if (sdkInt < 23) {
                        colorInt = context.getResources().getColor(R.color.white);
                        textView.setTextColor(colorInt);
                        break;
                    }  else  {
                        colorInt = context.getResources().getColor(R.color.white, null);
                        textView.setTextColor(colorInt);
                    }
                    break;
                case UNSUCCESSFUL:
                    inflate.setBackgroundResource(R.drawable.toast_unsuccessful_background);
                    topOffset = 160;
                    if (sdkInt < 23) {
                        colorInt = context.getResources().getColor(R.color.white);
                        textView.setTextColor(colorInt);
                        break;
                    } else  {
                        colorInt = context.getResources().getColor(R.color.white, null);
                        textView.setTextColor(colorInt);
                    }
                    break;
                default:
                    break;
            }
            toast = new Toast(context.getApplicationContext());
            // 48 is Gravity.TOP, so topOffset pushes the toast down from the top edge; duration 1
            // is LENGTH_LONG.
            toast.setGravity(48, 0, topOffset);
            toast.setDuration(1);
            toast.setView(inflate);
        }
    }

    public static void showSuccess(String message) {
        severity = Severity.SUCCESSFUL;
        buildToast(message);
        // The toast is shown on the UI thread of the current activity, so these methods can be
        // called from other threads.
        TransitCheckApplication.getInstance().getCurrentActivity().runOnUiThread(() -> toast.show());
    }

    public static void showError(String message) {
        severity = Severity.UNSUCCESSFUL;
        buildToast(message);
        TransitCheckApplication.getInstance().getCurrentActivity().runOnUiThread(() -> toast.show());
    }

    public static void showFailure(String message) { showError(message); }

    public static void showProgress(String message) { showWarning(message); }

    public static void showWarning(String message) {
        severity = Severity.WARNING;
        buildToast(message);
        TransitCheckApplication.getInstance().getCurrentActivity().runOnUiThread(() -> toast.show());
    }
}
