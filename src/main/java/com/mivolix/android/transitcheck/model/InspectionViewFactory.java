/*
 * Builds the per-item views of an inspection form: checkbox lists, text and barcode inputs, radio
 * groups and sliders, filled from an InspectionItem's criteria or parameters. Each input reports
 * user entries through ValueListener together with the item's display data type code. Each view is
 * pre-filled from the item's getInspectionDate() value, which is treated as the previous answer.
 * Checkbox and radio lists can be built in random order.
 */
package com.mivolix.android.transitcheck.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.ui_ux.CheckBoxItemView;
import com.mivolix.android.transitcheck.ui_ux.CustomCheckBox;
import com.mivolix.android.transitcheck.ui_ux.CustomRadioButton;
import com.mivolix.android.transitcheck.ui_ux.SliderItemView;
import com.mivolix.android.transitcheck.utils.RandomUtil;
import com.mivolix.android.transitcheck.utils.TextSpans;

import app.util.InputTypes;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Factory class to generate template views for inspections.
 */
public class InspectionViewFactory {

  /**
   * view is the control that produced the value; value is trimmed text for inputs, the upper-cased
   * option label for radios, and String.valueOf of the number for sliders.
   */
  public interface ValueListener {
    void onValueSelected(View view, String value, int displayDataTypeCode);
  }

  /**
   * The stored value is split on a bar with one space on each side into separate selections, and
   * the box is checked if any piece equals its upper-cased label. For example, a stored "A | B"
   * checks the boxes labelled a and b. The match is case-sensitive against the upper-cased label,
   * so stored pieces must be upper case.
   */
  private static void checkPreviouslySelected(InspectionItem inspectionItem, Criteria criteria, CustomCheckBox checkBox) {
    if (inspectionItem.getInspectionDate() != null) {
      String[ ] selectedValues = inspectionItem.getInspectionDate().split(" \\| ");
      for (String selectedValue : selectedValues) {
        if (selectedValue.equals(criteria.getValue1().toUpperCase(Locale.US))) {
          checkBox.setChecked(true);
          break;
        }
      }
    }
  }

  /**
   * The tag holds the criteria's outcome code, while the listener gets the displayed text.
   * Preselection upper-cases both sides, so it ignores case.
   */
  private static void addRadioOption(Context context, ValueListener listener, DisplayConfig displayConfig, Criteria criteria, RadioGroup radioGroup, String selectedValue) {
    final CustomRadioButton customRadioButton = new CustomRadioButton(context, true);
    int outcomeCode = criteria.getOutcomeCode();
    String optionText = criteria.getValue1();
    // Reads the button text at click time, which is the upper-cased label set on the next line.
    customRadioButton.setOnClickListener(view -> listener.onValueSelected(view, customRadioButton.getText().toString(), displayConfig.getDisplayDataTypeCode()));
    customRadioButton.setText(optionText.toUpperCase(Locale.US));
    customRadioButton.setTag(outcomeCode);
    if (selectedValue != null && selectedValue.toUpperCase(Locale.US).equals(optionText.toUpperCase(Locale.US))) {
      customRadioButton.setChecked(true);
    }
    radioGroup.addView(customRadioButton);
  }

  /**
   * With jumbleValues, random indexes are drawn and repeats are skipped until every criteria index
   * has been used once, which gives a shuffled order. Without it, criteria are added in list order
   * at their own index. If the checkbox layout is missing, the item view is returned without any
   * boxes.
   */
  public static View createCheckBoxView(Context context, InspectionItem inspectionItem, boolean jumbleValues) {
    final CheckBoxItemView checkBoxItemView = new CheckBoxItemView(context);
    final LinearLayout linearLayout = checkBoxItemView.getCheckBoxInspectionItemView().findViewById(R.id.ll_checkbox_layout);
    if (linearLayout != null) {
      if (jumbleValues) {
        ArrayList<Integer> usedIndexes = new ArrayList<>();
        int objectCount = inspectionItem.getCriteria().size();
        do {
          int randomIndex = RandomUtil.randomBetween(0, objectCount);
          if (!usedIndexes.contains(randomIndex)) {
            usedIndexes.add(randomIndex);
            Criteria criteria = (Criteria) inspectionItem.getCriteria().get(randomIndex);
            CustomCheckBox checkBox = new CustomCheckBox(context);
            checkBox.setText(criteria.getValue1().toUpperCase(Locale.US));
            checkPreviouslySelected(inspectionItem, criteria, checkBox);
            linearLayout.addView(checkBox);
          }
        } while (usedIndexes.size() != objectCount);
      } else {
        for (int index = 0; index < inspectionItem.getCriteria().size(); index++) {
          Criteria criteria = (Criteria) inspectionItem.getCriteria().get(index);
          CustomCheckBox checkBox = new CustomCheckBox(context);
          checkBox.setText(criteria.getValue1().toUpperCase(Locale.US));
          checkPreviouslySelected(inspectionItem, criteria, checkBox);
          linearLayout.addView(checkBox, index);
        }
      }
    }
    return checkBoxItemView.getCheckBoxInspectionItemView();
  }

  /**
   * Shows the stored value, or a scan hint when there is none. The Done action sends the trimmed
   * text with the display data type code. The data type code selects the input type: 1 string, 2
   * number, 4 float, 5 fraction. Any other code returns the view with the layout's own input type.
   */
  public static View createBarcodeView(Context context, ValueListener listener, InspectionItem inspectionItem) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    InputTypes.InputType inputType;
    final View itemView = inflater.inflate(R.layout.ll_layout_input_barcode, null);
    EditText editValue = itemView.findViewById(R.id.etValue);
    if (editValue != null) {
      if (inspectionItem.getInspectionDate() == null) {
        editValue.setHint(TextSpans.smallText("SCAN BARCODE VALUE"));
      } else {
        editValue.setText(inspectionItem.getInspectionDate());
      }
      editValue.setOnEditorActionListener((view, actionId, keyEvent) -> {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          // Returning true consumes the Done action; other actions return false, which leaves them
          // to default handling.
          listener.onValueSelected(view, view.getText().toString().trim(), inspectionItem.getDisplay().getDisplayDataTypeCode());
          return true;
        }
        return false;
      });
      // Focus goes to the field so it takes input as soon as the view is shown.
      editValue.requestFocus();
    }
    switch (inspectionItem.getDisplay().getDataTypeCode()) {
      case 1:
        inputType = InputTypes.InputType.STRING;
        break;
      case 2:
        inputType = InputTypes.InputType.NUMBER;
        break;
      case 4:
        inputType = InputTypes.InputType.FLOAT;
        break;
      case 5:
        inputType = InputTypes.InputType.FRACTION;
        break;
      default:
        return itemView;
    }
    InputTypes.setInputType(editValue, inputType);
    return itemView;
  }

  /**
   * Works the same way as createBarcodeView but uses the plain input layout and a click-to-enter
   * hint; the same code mapping applies, and unknown codes leave the input type unchanged.
   */
  public static View createInputView(Context context, ValueListener listener, InspectionItem inspectionItem) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    InputTypes.InputType inputType;
    final View itemView = inflater.inflate(R.layout.ll_layout_input, null);
    EditText editValue = itemView.findViewById(R.id.etValue);
    if (editValue != null) {
      if (inspectionItem.getInspectionDate() == null) {
        editValue.setHint(TextSpans.smallText("CLICK HERE TO ENTER VALUE"));
      } else {
        editValue.setText(inspectionItem.getInspectionDate());
      }
      editValue.setOnEditorActionListener((view, actionId, keyEvent) -> {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          listener.onValueSelected(view, view.getText().toString().trim(), inspectionItem.getDisplay().getDisplayDataTypeCode());
          return true;
        }
        return false;
      });
      editValue.requestFocus();
    }
    switch (inspectionItem.getDisplay().getDataTypeCode()) {
      case 1:
        inputType = InputTypes.InputType.STRING;
        break;
      case 2:
        inputType = InputTypes.InputType.NUMBER;
        break;
      case 4:
        inputType = InputTypes.InputType.FLOAT;
        break;
      case 5:
        inputType = InputTypes.InputType.FRACTION;
        break;
      default:
        return itemView;
    }
    InputTypes.setInputType(editValue, inputType);
    return itemView;
  }

  /**
   * Adds one radio option per criteria item, in random order when jumbleValues is set, using the
   * same draw-until-all-used loop as the checkbox list. Each option is pre-checked if it matches
   * the stored answer, ignoring case.
   */
  public static View createRadioView(Context context, ValueListener listener, InspectionItem inspectionItem, boolean jumbleValues) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View itemView = inflater.inflate(R.layout.ll_layout_insp_item, null);
    RadioGroup radioGroup = itemView.findViewById(R.id.radioGroup);
    if (jumbleValues) {
      ArrayList<Integer> usedIndexes = new ArrayList<>();
      int objectCount = inspectionItem.getCriteria().size();
      do {
        int randomIndex = RandomUtil.randomBetween(0, objectCount);
        if (!usedIndexes.contains(randomIndex)) {
          usedIndexes.add(randomIndex);
          Criteria criteria = (Criteria) inspectionItem.getCriteria().get(randomIndex);
          addRadioOption(context, listener, inspectionItem.getDisplay(), criteria, radioGroup, inspectionItem.getInspectionDate());
        }
      } while (usedIndexes.size() != objectCount);
    } else {
      for (int index = 0; index < inspectionItem.getCriteria().size(); index++) {
        Criteria criteria = (Criteria) inspectionItem.getCriteria().get(index);
        addRadioOption(context, listener, inspectionItem.getDisplay(), criteria, radioGroup, inspectionItem.getInspectionDate());
      }
    }
    return itemView;
  }

  /**
   * Slider moves are reported as String.valueOf of the value together with the display data type
   * code. The range comes from the item's parameters, and any stored answer is restored through
   * setValue.
   */
  public static View createSliderView(Context context, ValueListener listener, InspectionItem inspectionItem) {
    final SliderItemView sliderItemView = new SliderItemView(context, (value, view) ->
            listener.onValueSelected(view, String.valueOf(value), inspectionItem.getDisplay().getDisplayDataTypeCode()));
    sliderItemView.configure(inspectionItem.getParameters());
    if (inspectionItem.getInspectionDate() != null) {
      sliderItemView.setValue(inspectionItem.getInspectionDate());
    }
    return sliderItemView.getSliderInspectionItemView();
  }
}
