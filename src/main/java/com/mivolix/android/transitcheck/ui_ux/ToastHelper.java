/*
 * Shows styled toasts for warning, success, failure and progress messages from static methods that
 * need no caller context. Each public method first stores the message kind in the static
 * toastType. It then calls showMessage, which reads that kind to pick a layout, background,
 * duration and placement and builds a fresh Toast into the static toast field. Finally it shows
 * that toast. Because both fields are shared, the type must be set before showMessage runs and the
 * toast read right after it.
 */
package com.mivolix.android.transitcheck.ui_ux;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;

/**
 * Customise toast
 *
 */
public class ToastHelper {

    /**
     * Replaced on every call. If the inflater is unavailable, showMessage leaves the previous
     * toast here, or null if none was ever built, and that is what show acts on.
     */
    private static Toast toast;
    private static ToastType toastType;

    /**
     * Enum to set theme color to toast
     *
     */
    private enum ToastType {
        WARNING,
        SUCCESSFUL,
        UNSUCCESSFUL,
        IN_PROGRESS
    }

    /**
     * Initialize Toast and show
     *
     * @param msg Message
     */
    private static void showMessage(String msg) {
        Context context;
        LayoutInflater layoutInflater;
        TextView textView;
        View view;
        int toastLayout;
        int sdkVersion;

        sdkVersion = Build.VERSION.SDK_INT;
        // The application context from AppReve.getInstance() lets callers show toasts without
        // passing a context of their own.
        context = AppReve.getInstance().getApplicationContext();
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {
            // Warning, success and failure share one layout. Only IN_PROGRESS uses the layout
            // holding the ev_pb_init progress bar, which is looked up only in that case.
            if (toastType.equals(ToastType.WARNING) || toastType.equals(ToastType.SUCCESSFUL)
                    || toastType.equals(ToastType.UNSUCCESSFUL)) {
                toastLayout = R.layout.toasty_transit_lock;
            } else {
                toastLayout = R.layout.progress_transit_lock;
            }
            view = layoutInflater.inflate(toastLayout, null);
            textView = view.findViewById(R.id.text);
            // Text size, message and padding here are shared by every kind. Only background,
            // duration and the progress bar differ below.
            textView.setTextSize(23);
            textView.setText(msg);
            textView.setPadding(50, 50, 50, 50);
            toast = new Toast(context.getApplicationContext());
            // Every kind is placed bottom-centre, 50 pixels up. The three result kinds stay long,
            // while IN_PROGRESS is short.
            switch (toastType) {
                case WARNING:
                    view.setBackgroundResource(R.drawable.toasty_warning_bg);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
                    // Below Android M the theme-less getColor(int) is used. From M on, the
                    // overload with a null theme resolves the same white.
                    if (sdkVersion < Build.VERSION_CODES.M) {
                        textView.setTextColor((context.getResources().getColor(R.color.white)));
                    } else {
                        textView.setTextColor(context.getResources().getColor(R.color.white, null));
                    }
                    break;
                case SUCCESSFUL:
                    view.setBackgroundResource(R.drawable.toasty_successful_bg);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
                    if (sdkVersion < Build.VERSION_CODES.M) {
                        textView.setTextColor((context.getResources().getColor(R.color.white)));
                    } else {
                        textView.setTextColor(context.getResources().getColor(R.color.white, null));
                    }
                    break;
                case UNSUCCESSFUL:
                    view.setBackgroundResource(R.drawable.toasty_unsuccessful_bg);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
                    if (sdkVersion < Build.VERSION_CODES.M) {
                        textView.setTextColor((context.getResources().getColor(R.color.white)));
                    } else {
                        textView.setTextColor(context.getResources().getColor(R.color.white, null));
                    }
                    break;
                case IN_PROGRESS:
                    view.setBackgroundResource(R.drawable.toasty_in_progress_bg);
                    ProgressBar progressBar = view.findViewById(R.id.ev_pb_init);
                    // Indeterminate mode keeps the bar moving without any progress value being fed
                    // to it.
                    progressBar.setIndeterminate(true);
                    progressBar.animate();
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    if (sdkVersion < Build.VERSION_CODES.M) {
                        textView.setTextColor((context.getResources().getColor(R.color.white)));
                    } else {
                        textView.setTextColor(context.getResources().getColor(R.color.white, null));
                    }
                    break;
                default:
                    break;
            }
            // A Toast built with the constructor has no view until one is set here.
            toast.setView(view);
        }
    }

    /**
     * Show progress toast
     *
     * @param msg Message
     */
    public static void showProgress(String msg) {
        toastType = ToastType.IN_PROGRESS;
        showMessage(msg);
        // show acts on the toast just built by showMessage, so these two calls must stay in this
        // order.
        toast.show();
    }


    /**
     * Show successful toast
     *
     * @param msg Message
     */
    public static void showSuccess(String msg) {
        toastType = ToastType.SUCCESSFUL;
        showMessage(msg);
        toast.show();
    }


    /**
     * Show failure toast
     *
     * @param msg Message
     */
    public static void showFailure(String msg) {
        toastType = ToastType.UNSUCCESSFUL;
        showMessage(msg);
        toast.show();
    }

    /**
     * Show warning toast
     *
     * @param msg Message
     */
    public static void showWarning(String msg) {
        toastType = ToastType.WARNING;
        showMessage(msg);
        toast.show();
    }
}
