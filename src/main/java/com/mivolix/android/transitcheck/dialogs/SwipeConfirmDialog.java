/*
 * Shows a dialog confirmed by a swipe control, with an optional cancel button, and passes its
 * Integer value back through SwipeListener. The instance registers itself as the SwipeButton
 * callback, so a completed swipe reaches onSwiped. onSwiped notifies the listener but leaves the
 * dialog open, and the caller closes it with dismiss(). Cancel dismisses first and notifies
 * second. The static inflater is set by each constructor and used by show().
 */
package com.mivolix.android.transitcheck.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.ui_ux.swipe_button.SwipeButton;

import java.util.Objects;

/**
 *  <p> Custom dialog with built-in slide to confirm.</p>
 */
public class SwipeConfirmDialog implements SwipeButton.OnSwipeListener {
  private Integer value;
  private final SwipeListener listener;
  private final Activity activity;
  private AlertDialog dialog = null;
  private String title;
  private String message;
  private final String cancelText;
  private final String swipeText;
  /**
   * When true the cancel button is hidden, and only a swipe followed by a caller's dismiss() can
   * close the dialog.
   */
  private final Boolean hideCancel;
  /**
   * Static, so each new instance overwrites it with an inflater from its own activity; show() uses
   * whichever instance set it last.
   */
  private static LayoutInflater inflater = null;

  /**
   *  <p>Receives the swipe confirmation or the cancellation together with the dialog's value.</p>
   */
  public interface SwipeListener {
    void onConfirmed(Integer value);
    void onCancelled(Integer value);
  }

  public SwipeConfirmDialog(SwipeListener listener, Activity activity, String title, String message, Integer value, String cancelText, String swipeText, boolean hideCancel) {
    this.listener = listener;
    this.activity = activity;
    this.title = title;
    this.message = message;
    this.value = value;
    this.hideCancel = hideCancel;
    this.cancelText = cancelText;
    this.swipeText = swipeText;
    inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * Runs when the user clicks the cancel button
   */
  private void onCancelClicked(View v) {
    // The dialog is dismissed before onCancelled runs, so the listener sees it already closed; the
    // null check allows a cancel before show().
    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    if (dialog != null) dialog.dismiss();
    if (listener != null) listener.onCancelled(value);
  }

  /**
   * Called by the swipe button when the user completes the swipe.
   */
  @Override
  public void onSwiped() {
    // Does not dismiss; the listener or caller must call dismiss() when the dialog should go away.
    if (listener != null) listener.onConfirmed(value);
  }

  /**
   *  Shuts down the dialog.
   */
  public void dismiss() {
    // Requires show() to have run, because dialog is null until then.
    dialog.dismiss();
  }

  /**
   *  Builds and displays the swipe to confirm dialog.
   */
  public void show() {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
    final View view = inflater.inflate(R.layout.dialog_custom_swipe_2, null);
    TextView tvDialogTitle = view.findViewById(R.id.tvDialogTitle);
    TextView messageWindow = view.findViewById(R.id.tvDialogMessage);
    Button cancelBtn = view.findViewById(R.id.bDialogCancel);
    SwipeButton swipeButton = view.findViewById(R.id.bSwipe);
    if (cancelBtn != null)
      cancelBtn.setText(cancelText);
    // A hidden cancel button still gets its click listener below, but being GONE it cannot be
    // tapped.
    if (hideCancel && cancelBtn != null)
      cancelBtn.setVisibility(View.GONE);
    if (swipeText != null)
      swipeButton.setText(swipeText);
    // Registers this instance so that a completed swipe calls onSwiped.
    swipeButton.setCallback(this);
    tvDialogTitle.setText(title);
    messageWindow.setText(message);
    dialogBuilder.setView(view);
    // Back and outside touches do not close it; only the swipe or cancel path does.
    dialogBuilder.setCancelable(false);
    // requireNonNull throws NullPointerException if the layout has no cancel button.
    Objects.requireNonNull(cancelBtn).setOnClickListener(btn -> onCancelClicked(btn));
    AlertDialog dialog = dialogBuilder.create();
    this.dialog = dialogBuilder.show();
    // Make the dialog window background transparent
    Window window = this.dialog.getWindow();
    if (window != null)
      window.getDecorView().setBackgroundResource(android.R.color.transparent);
    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }

}
