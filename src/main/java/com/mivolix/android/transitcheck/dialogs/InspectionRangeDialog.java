/*
 * Shows a modal dialog with four inspection-range radio options, records the integer tag of the
 * tapped option and passes it to the listener only when OK is pressed. show() builds the view and
 * stores the displayed AlertDialog in the dialog field, which the cancel and OK handlers later
 * dismiss, so show() must run before either button can act. A tap only updates selectedValue, and
 * OK without a prior tap leaves the dialog open. Both button handlers hide the soft keyboard on
 * the host activity's window.
 */
package com.mivolix.android.transitcheck.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.ui_ux.CustomRadioButton;

public class InspectionRangeDialog {

  /**
   * Receives the tag of the chosen option, which is one of 0, 1, 7 or 14 as set in show().
   */
  public interface RangeListener {
    void onSelected(Integer option);

  }

  /**
   * Null until an option is tapped; each tap overwrites it, so the last tap before OK wins.
   */
  private Integer selectedValue = null;
  private final RangeListener callback; // Callback used to return the selection to the parent form/activity.
  private final Activity activity;
  private AlertDialog dialog = null;
  private String title;
  private String message;
  private final View.OnClickListener optionClickListener = (View v) -> onOptionTagged(v);

  public InspectionRangeDialog(RangeListener callback, Activity activity, String title, String message) {
    this.callback = callback;
    this.activity = activity;
    this.title = title;
    this.message = message;
    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * Reads back the Integer tag set in show(); the cast holds because only the CustomRadioButtons
   * built in show() get this listener.
   */
  private void onOptionTagged(View v) {
    selectedValue = (Integer) (((CustomRadioButton) v).getTag());
  }

  private void onCancel(View v) {
    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    dialog.dismiss();
  }

  /**
   * Needs both a listener and a prior tap, otherwise the click is ignored and the dialog stays up.
   * For example, tapping the fourteen-day option and then OK calls onSelected(14) and then
   * dismisses.
   */
  private void onOk(View v) {
    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    if (callback != null && selectedValue != null) {
      callback.onSelected(selectedValue);
      dialog.dismiss();
    }
  }

  public void setEnabledFlag(Boolean enabled) {

  }

  public void show() {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
    LayoutInflater inflater = activity.getLayoutInflater();
    View view = inflater.inflate(R.layout.dialog_custom_radio, null);
    TextView tvDialogTitle = view.findViewById(R.id.tvDialogTitle);
    TextView messageWindow = view.findViewById(R.id.tvDialogMessage);
    Button cancelBtn = view.findViewById(R.id.bDialogCancel);
    Button okBtn = view.findViewById(R.id.bDialogCancelOk);
    tvDialogTitle.setText(title);
    messageWindow.setText(message);
    RadioGroup radioGroup = view.findViewById(R.id.rg_dialog);
    // Clears whatever the layout placed in the group so that only the four options added below
    // appear.
    radioGroup.removeAllViews();
    radioGroup.setEnabled(true);
    RadioButton lastInspectionRb = new CustomRadioButton(activity, false);
    lastInspectionRb.setOnClickListener(optionClickListener);
    lastInspectionRb.setText(activity.getString(R.string.last_inspection));
    // Tags carry the returned values: 0 and 1 for the first two labels, 7 and 14 for the seven-
    // and fourteen-day labels.
    lastInspectionRb.setTag(0);
    radioGroup.addView(lastInspectionRb);

    RadioButton todaysInspectionsRb = new CustomRadioButton(activity, false);
    todaysInspectionsRb.setOnClickListener(optionClickListener);
    todaysInspectionsRb.setText(activity.getString(R.string.todays_inspections));
    todaysInspectionsRb.setTag(1);
    radioGroup.addView(todaysInspectionsRb);

    RadioButton past7DaysInspectionsRb = new CustomRadioButton(activity, false);
    past7DaysInspectionsRb.setOnClickListener(optionClickListener);
    past7DaysInspectionsRb.setText(activity.getString(R.string.seven_days_of_inspections));
    past7DaysInspectionsRb.setTag(7);
    radioGroup.addView(past7DaysInspectionsRb);

    RadioButton past14DaysInspectionsRb = new CustomRadioButton(activity, false);
    past14DaysInspectionsRb.setOnClickListener(optionClickListener);
    past14DaysInspectionsRb.setText(activity.getString(R.string.fourteen_days_of_inspections));
    past14DaysInspectionsRb.setTag(14);
    radioGroup.addView(past14DaysInspectionsRb);
    dialogBuilder.setView(view);
    // Back and outside touches do not close it, so only the cancel button or a successful OK does.
    dialogBuilder.setCancelable(false);
    cancelBtn.setOnClickListener(v -> onCancel(v));
    okBtn.setOnClickListener(v -> onOk(v));
    dialogBuilder.create();
    // show() returns the displayed dialog, and this reference is the one both handlers dismiss.
    dialog = dialogBuilder.show();
    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }
}
