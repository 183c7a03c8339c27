/*
 * Shows a modal list of two radio options and reports the tapped option's integer tag at once,
 * with no OK step. show() builds the options, wires the cancel button and stores the displayed
 * dialog. onOptionClicked and onCancel both dismiss that dialog, so they depend on show() having
 * run. The choice reaches the ChoiceListener as a primitive int.
 */
package com.mivolix.android.transitcheck.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.ui_ux.CustomRadioButton;

/**
 *  <p> Custom dialog displaying a list of radio button choices.</p>
 */
public class SingleChoiceDialog {

  private Integer selectedValue = null;
  private ChoiceListener listener;
  private final Activity activity;
  private AlertDialog dialog = null;
  private final String title;
  private final String message;
  /**
   * Shared by both options; a tap alone both records and reports the choice.
   */
  private final View.OnClickListener optionClickListener = (View v) -> onOptionClicked(v);

  /**
   *  <p>Used to specify a method to obtain user choice from the single choice dialog window
   *    by the parent activity.</p>
   */
  public interface ChoiceListener {
    /**
     * choice is the tapped button's tag, 0 or 1 as set in show().
     */
    void onChoice(int choice);
  }

  public SingleChoiceDialog(ChoiceListener listener, Activity activity, String title, String message) {
    this.listener = listener;
    this.activity = activity;
    this.title = title;
    this.message = message;
  }

  /**
   * The Integer tag is unboxed into an int for onChoice. With no listener the tap is recorded but
   * the dialog stays open. For example, tapping the second option calls onChoice(1) and then
   * dismisses.
   */
  private void onOptionClicked(View v) {
    selectedValue = (Integer) (((CustomRadioButton) v).getTag());
    if (listener != null && selectedValue != null) {
      listener.onChoice(selectedValue);
      dialog.dismiss();
    }
  }

  /**
   * Closes without calling the listener, so the caller gets no notice of a cancel.
   */
  private void onCancel(View v) {
    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    dialog.dismiss();
  }

  /**
   *  Displays a radio button list dialog that only allows the user to make one choice.
   */
  public void show() {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
    LayoutInflater inflater = activity.getLayoutInflater();
    View view = inflater.inflate(R.layout.dialog_custom_radio, null);
    TextView tvDialogTitle = view.findViewById(R.id.tvDialogTitle);
    TextView messageWindow = view.findViewById(R.id.tvDialogMessage);
    Button cancelBtn = view.findViewById(R.id.bDialogCancel);
    tvDialogTitle.setText(title);
    messageWindow.setText(message);
    RadioGroup radioGroup = view.findViewById(R.id.rg_dialog);
    // Removes any children from the layout so that only the two options added below appear.
    radioGroup.removeAllViews();
    radioGroup.setEnabled(true);
    RadioButton lastInspectionRb = new CustomRadioButton(activity, false);
    lastInspectionRb.setOnClickListener(optionClickListener);
    lastInspectionRb.setText(activity.getString(R.string.tl_transitlock));
    lastInspectionRb.setTag(0);
    radioGroup.addView(lastInspectionRb);

    RadioButton todaysInspectionsRb = new CustomRadioButton(activity, false);
    todaysInspectionsRb.setOnClickListener(optionClickListener);
    todaysInspectionsRb.setText(activity.getString(R.string.intermotive));
    todaysInspectionsRb.setTag(1);
    radioGroup.addView(todaysInspectionsRb);

    dialogBuilder.setView(view);
    // Only a tap on an option or on cancel closes it.
    dialogBuilder.setCancelable(false);
    cancelBtn.setOnClickListener(v -> onCancel(v));
    AlertDialog dialog = dialogBuilder.create();
    this.dialog = dialogBuilder.show();
    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

  }
}
