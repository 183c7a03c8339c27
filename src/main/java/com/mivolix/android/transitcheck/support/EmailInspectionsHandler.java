/*
 * Runs the dialog chain for emailing past inspections. startEmailFlow shows a range picker only if
 * a last-inspected vehicle is stored. onSelected sets the day range on an EmailInspectionsThread
 * and asks for an address. onSubmit shows a progress dialog and starts the thread, which reports
 * back through onStatus and onResult. The UI work in those callbacks is posted with runOnUiThread.
 */
package com.mivolix.android.transitcheck.support;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.dialogs.InspectionRangeDialog;
import com.mivolix.android.transitcheck.tasks.EmailInspectionsThread;
import com.mivolix.core.ui.ToastHelper;
import com.mivolix.core.ui.e.OptionDialog;
import com.mivolix.core.ui.e.TextInputDialog;

import app.database.ConfigStore;

public class EmailInspectionsHandler implements InspectionRangeDialog.RangeListener, EmailInspectionsThread.EmailCallback, TextInputDialog.InputListener {

    private static final String TAG = "f";
    private final Activity activity;
    /**
     * Not final because a Thread can be started only once; onSelected replaces it once it has left
     * the NEW state.
     */
    private EmailInspectionsThread emailSender;
    private ProgressDialog progressDialog = null;

    public EmailInspectionsHandler(Activity activity) {
        this.activity = activity;
        this.emailSender = new EmailInspectionsThread(this);
    }

    /**
     * Expects showProgress to have created the dialog; onSubmit calls showProgress before starting
     * the thread, so callbacks arrive after that.
     */
    private void dismissProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void setProgressMessage(String message) {
        progressDialog.setMessage(message);
    }

    /**
     * The first call creates and shows the dialog. Later calls reuse it and only change its
     * message, without calling show again.
     */
    private void showProgress() {
        if (null == progressDialog) {
            progressDialog = new ProgressDialog(activity, R.style.CustomSpotProgress);
            progressDialog.setMessage("Email Inspections Status");
            progressDialog.show();
        } else {
            progressDialog.setMessage("Processing email previous inspections request");
        }
    }

    @Override
    public void onStatus(String status) {
        Log.d(TAG, "ON PROGRESS FEEDBACK");
        // Matches by exact string. Only these two failure texts dismiss the progress dialog and
        // show a message dialog; any other status is shown as progress text.
        switch (status) {
            case "Could not send request.":
            case "No internet network available to complete the request.":
                dismissProgress();
                activity.runOnUiThread(() -> {
                OptionDialog dialog = new OptionDialog(
                    null, activity
                );
                dialog.setHasButtons(Boolean.FALSE);
                dialog.setTitle("Email Inspections Status");
                dialog.setMessage(status);
                dialog.show();
                });
                break;
            default:
                activity.runOnUiThread(() -> setProgressMessage(status));
        }
    }

    @Override
    public void onResult(Integer statusCode) {
        Log.d(TAG, "ON COMPLETE FEEDBACK");
        dismissProgress();
        activity.runOnUiThread(() -> {
            // Code 1 shows a success toast and 2 an error toast; any other code just closes the
            // progress dialog.
            switch (statusCode) {
                case 1:
                    ToastHelper.showSuccess("EMAIL REQUEST SUCCESSFULLY SENT");
                    break;
                case 2:
                    ToastHelper.showError("EMAIL REQUEST COULD NOT BE SENT");
                    break;
            }
        });
    }

    @Override
    public void onSelected(Integer days) {
        Log.d(TAG, "RADIO OK SELECT");
        // A thread from an earlier request has already run or is running, so a fresh one takes its
        // place before the new settings are applied.
        if (emailSender.getState() != Thread.State.NEW) {
            emailSender = new EmailInspectionsThread(this);
        }
        // Only 0, 1, 7 and 14 set the range; any other value leaves the thread's days unchanged.
        switch (days) {
            case 0:
                emailSender.setDays(0);
                break;
            case 1:
                emailSender.setDays(1);
                break;
            case 7:
                emailSender.setDays(7);
                break;
            case 14:
                emailSender.setDays(14);
                break;
        }
        TextInputDialog input = new TextInputDialog(
            this, activity,
            "ENTER EMAIL", "", "OK", "CANCEL", ""
        );
        input.setSecondaryEnabled(Boolean.TRUE);
        input.show();
    }

    @Override
    public void onSubmit(String email) {
        Log.d(TAG, "NOTE OK SELECT");
        // The progress dialog is created before start so the thread's first status callback finds
        // it.
        showProgress();
        emailSender.setEmail(email);
        emailSender.start();
    }

    /**
     * The input dialog's other button only logs; no request is sent.
     */
    @Override
    public void onConfirm(String result, View view) {
        Log.d(TAG, "NOTE CANCEL SELECT");
    }

    public void startEmailFlow() {
        ConfigStore cfg = new ConfigStore();
        // A stored last-inspected vehicle is used as the sign that this device has inspections to
        // email.
        if (cfg.getLastInspVehicle() != null) {
            InspectionRangeDialog rangeDlg = new InspectionRangeDialog(
                this, activity,
                "Previous Inspections To Email",
                "Choose which inspection(s) to email."
            );
            rangeDlg.setEnabledFlag(Boolean.FALSE);
            rangeDlg.show();
        } else {
            ToastHelper.showError(
                "NO PREVIOUS INSPECTION FOUND ON THIS DEVICE");
        }
    }
}
