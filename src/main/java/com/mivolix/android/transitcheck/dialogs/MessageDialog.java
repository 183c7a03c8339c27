/*
 * Shows a scrollable message dialog with either a single OK button or an OK/cancel pair, and
 * reports the click to a DialogListener. The constructor fixes the texts and the Integer value
 * that is passed back on confirm. setShowCancel only takes effect if called before show(), which
 * reads showCancel when it chooses the button row. show() stores the displayed dialog, and each
 * click handler notifies the listener and then dismisses it.
 */
package com.mivolix.android.transitcheck.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;

/**
 *  <p> Custom message dialog using a scrollview layout for a longer message.</p>
 */
public class MessageDialog {

  private Integer value;
  /**
   * Set to true by the constructor, so the two-button row is used unless setShowCancel(false) is
   * called first.
   */
  private Boolean showCancel;
  private final DialogListener listener;
  private final Activity activity;
  private AlertDialog dialog = null;
  private String title;
  private String message;
  /**
   * Points to the single-button row's OK at first; bindButtons repoints it to the OK inside the
   * two-button row.
   */
  private Button okButton = null;
  private Button cancelButton = null;
  private final String cancelText;
  private final String okText;

  /**
   *  <p>Receives the ok click together with the dialog's value, or the cancel click.</p>
   */
  public interface DialogListener {
    void onConfirm(Integer value);
    void onCancel();
  }

  public MessageDialog(DialogListener listener, Activity activity, String title, String message, Integer value, String okText, String cancelText) {
    this.listener = listener;
    this.activity = activity;
    this.title = title;
    this.message = message;
    this.value = value;
    showCancel = true;
    this.cancelText = cancelText;
    this.okText = okText;
  }

  /**
   * Set the cancel button to be displayed with the dialog
   */
  public void setShowCancel(Boolean showCancel){
    this.showCancel = showCancel;
  }

  /**
   * Looks up the buttons of the ok/cancel row.
   */
  private void bindButtons(View v) {
    // Both ids belong to the two-button row, so after this call okButton refers to that row's OK,
    // and the click listener set later in show() attaches there.
    cancelButton = v.findViewById(R.id.bDialogCancel);
    okButton = v.findViewById(R.id.bDialogCancelOk);
  }

  /**
   * Runs when the user clicks the cancel button
   */
  private void onCancelClicked(View v) {
    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    // The listener is told before the dialog closes; with no listener the dialog still closes.
    if (listener != null) listener.onCancel();
    dialog.dismiss();
  }

  /**
   * Runs when the user clicks the ok button
   */
  private void onConfirmClicked(View v) {
    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    // The value given to the constructor is passed back unchanged, and it may be null.
    if (listener!=null) listener.onConfirm(value);
    dialog.dismiss();
  }

  /**
   *  Displays the custom alert message dialog allowing for longer messages by adding
   *  a scrollview.
   */
  public void show() {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
    LayoutInflater inflater = activity.getLayoutInflater();
    View view = inflater.inflate(R.layout.dialog_scrollview, null);
    TextView tvDialogTitle = view.findViewById(R.id.tvDialogTitle);
    TextView messageWindow = view.findViewById(R.id.tvDialogMessage);
    // Custom OK text is applied here for the single-button case and applied again after rebinding
    // in the cancel branch.
    okButton = view.findViewById(R.id.bDialogOk);
    if (okText != null)
      okButton.setText(okText);
    LinearLayout llOk = view.findViewById(R.id.llDialogOk);
    LinearLayout llOkCancel = view.findViewById(R.id.llDialogOkCancel);
    // Starts with the two-button row hidden; the showCancel branch swaps which row is visible.
    llOkCancel.setVisibility(View.GONE);
    tvDialogTitle.setText(title);
    messageWindow.setText(message);
    dialogBuilder.setView(view);
    // Back and outside touches do not close it; only the buttons do.
    dialogBuilder.setCancelable(false);

    // With showCancel true, which is the default, llOk is hidden, llOkCancel is shown, both
    // buttons are rebound from that row, and the custom labels are applied to the new buttons.
    if (showCancel){
      llOk.setVisibility(View.GONE);
      llOkCancel.setVisibility(View.VISIBLE);
      bindButtons(view);
      if (cancelText != null)
        cancelButton.setText(cancelText);
      if (okText != null)
        okButton.setText(okText);
      cancelButton.setOnClickListener(v -> onCancelClicked(v));
    }
    // Placed after the branch so that OK is wired to whichever OK button is visible.
    okButton.setOnClickListener(v -> onConfirmClicked(v));
    AlertDialog dialog = dialogBuilder.create();
    this.dialog = dialogBuilder.show();
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    if (this.dialog.getWindow() != null) {
      lp.copyFrom(this.dialog.getWindow().getAttributes());
    }
    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }
}
