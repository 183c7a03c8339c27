package com.mivolix.android.transitcheck.model;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.ui_ux.CustomCheckBox;

import app.util.NumberUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Validates inspection input.
 *
 */
public class InputValidator {

    /**
     * Holds the message of the last validateInput call; types 6 and 17 return before it is set, so
     * it keeps the previous text.
     */
    private String errorMessage = "";

    /**
     * Reads values of selected checkboxes
     *
     * @return Values of selected checkboxes
     */
    @SuppressWarnings("PointlessBooleanExpression")
    private static String readCheckedItems(Activity activity) {
        // Joins the text of the checked CustomCheckBox direct children of ll_checkbox_layout with
        // " | ". Returns "" when the layout is missing or nothing is checked.
        StringBuilder res = new StringBuilder();

        LinearLayout ll = (LinearLayout) activity.findViewById(R.id.ll_checkbox_layout);
        if (ll != null) {
            for (int i = 0; i < ll.getChildCount(); i++) {
                View view = ll.getChildAt(i);

                if (view instanceof CustomCheckBox) {
                    CustomCheckBox checkBox = (CustomCheckBox) view;
                    if (checkBox.isChecked() == true) {
                        CharSequence checkedItem = checkBox.getText();
                        res.append(checkedItem.toString()).append(" | ");
                    }
                }
            }
        }

        // Removes trailing | from multiple values
        if (res.toString().endsWith(" | ")) {
            // With "A" and "B" checked, res is "A | B | "; cutting at the last "|" and trimming
            // gives "A | B".
            int last_delimiter = res.lastIndexOf("|");
            res = new StringBuilder(res.substring(0, last_delimiter).trim());
        }
        return res.toString().trim();
    }

    /**
     * Type 11 reads checkboxes, the listed types read the trimmed etValue text, and any other type
     * returns "".
     */
    public static String readInputValue(Activity activity, int displayDataType) {
        String input = "";
        switch (displayDataType) {
            case 11: /* Checkboxes */
                input = readCheckedItems(activity);
                break;

            /* Display data types whose value is typed into the value field */
            case 3:
            case 15:
            case 6:
            case 7:
            case 8:
            case 9:
            case 12:
            case 13:
            case 14:
            case 17:
                EditText valueField = (EditText) activity.findViewById(R.id.etValue);
                if (valueField != null) {
                    input = valueField.getText().toString().trim();
                }
                break;
        }
        return input;
    }

    /**
     * Gets the error message from the validator result
     *
     * @return the error message
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Matches the " | " separated checkbox values against the "contains" criteria of the item
     * @param value The " | " separated values of the input.
     * @param inspectionItem The Inspection Item to be matched against.
     * @return The highest criteria outcome code of the matching criteria, or 3 if none matched.
     */
    public int matchStringCriteria(String value, InspectionItem inspectionItem) {
        // Only criteria code 7 is used, and both sides are compared upper-cased. Unlike the other
        // match methods, all criteria are scanned and the highest outcome wins. Example: value
        // "Cracked | Loose" with criteria "loose" outcome 2 and "CRACKED" outcome 1 returns 2.
        Integer resultCode = null;

        if (inspectionItem != null) {
            // Collection of tags applied to string input
            List<String> OK_TAGS = Arrays.asList(value.split(" \\| "));

            for (int i = 0; i < inspectionItem.getCriteria().size(); i++) {
                Criteria criteria = inspectionItem.getCriteria().get(i);
                String criteriaValue1 = criteria.getValue1().toUpperCase(Locale.US);

                switch(criteria.getCriteriaCode()) {
                    case 7: { /*String - Does Contain*/
                        for (String tag : OK_TAGS) {
                            if (tag.toUpperCase(Locale.US).equals(criteriaValue1)) {
                                // Keep the highest matching outcome code
                                if (resultCode == null || resultCode < criteria.getOutcomeCode()) {
                                    resultCode = criteria.getOutcomeCode();
                                }
                                // This leaves only the tag loop; later criteria are still checked.
                                break;
                            }
                        }
                    } break;
                }
            }
        }

        // The default case scenario: the matched outcome code if it exists, else 3
        return resultCode == null ? 3 : resultCode;
    }

    /**
     * Checks if the given input matches any of the criteria for the provided
     * InspectionItem and returns the valid CriteriaOutcomeCode if it is. Otherwise, this method
     * returns the default criteria outcome code 3.
     *
     * @param value The decimal value to be validated against the InspectionItem's criteria
     * @param inspectionItem the item to check the value against
     * @return the outcome code of the first matching criteria, or 3
     */
    public int matchDecimalCriteria(Double value, InspectionItem inspectionItem) {
        // The first criteria in list order that matches wins; one whose bound is not numeric is
        // skipped. value must not be null once a criteria with codes 1 to 6 is reached.
        Integer resultCode = null;

        if (inspectionItem != null) {
            for (int i = 0; i < inspectionItem.getCriteria().size(); i++) {
                Criteria criteria = inspectionItem.getCriteria().get(i);

                String input1 = criteria.getValue1();
                String input2 = criteria.getValue2();

                switch (criteria.getCriteriaCode()) {
                    case 1: { // Equal To
                        // Double.equals compares exact values, so 0.0 and -0.0 do not match.
                        if (NumberUtils.isNumeric(input1) && value.equals(Double.parseDouble(input1))) {
                            resultCode = criteria.getOutcomeCode();
                        }
                    }
                    break;
                    case 2: { // Greater Than
                        if (NumberUtils.isNumeric(input1) && value > Double.parseDouble(input1)) {
                            resultCode = criteria.getOutcomeCode();
                        }
                    }
                    break;
                    case 3: { // Lesser Than
                        if (NumberUtils.isNumeric(input1) && value < Double.parseDouble(input1)) {
                            resultCode = criteria.getOutcomeCode();
                        }
                    }
                    break;
                    case 4: { // Greater than Equal To
                        if (NumberUtils.isNumeric(input1) && value >= Double.parseDouble(input1)) {
                            resultCode = criteria.getOutcomeCode();
                        }
                    }
                    break;
                    case 5: { // Lesser than Equal To
                        if (NumberUtils.isNumeric(input1) && value <= Double.parseDouble(input1)) {
                            resultCode = criteria.getOutcomeCode();
                        }
                    }
                    break;
                    case 6: { // Within
                        // Bounds may come in either order and are inclusive: 5 matches both 2..8
                        // and 8..2.
                        if (NumberUtils.isNumeric(input1) && NumberUtils.isNumeric(input2)
                                && ((value >= Double.parseDouble(input1) && value <= Double.parseDouble(input2)) ||
                                (value <= Double.parseDouble(input1) && value >= Double.parseDouble(input2)))) {
                            resultCode = criteria.getOutcomeCode();
                        }
                    }
                    break;
                }
                if (resultCode != null) break; // Stop once we match to first criteria
            }
        }

        // The default case scenario:
        return resultCode == null ? 3: resultCode;
    }

    /**
     * Checks if the given input matches any of the criteria for the provided
     * InspectionItem and returns the valid CriteriaOutcomeCode if it is. Otherwise, this method
     * returns the default criteria outcome code 3.
     *
     * @param value The decimal (fraction) value to be validated against the InspectionItem's criteria
     * @param inspectionItem the item to check the value against
     * @return the outcome code of the first matching criteria, or 3
     */
    public int matchFractionCriteria(Double value, InspectionItem inspectionItem) {
        // Same rules as matchDecimalCriteria, with bounds checked and parsed as fractions by
        // NumberUtils.
        Integer resultCode = null;

        if (inspectionItem != null) {
            for (int i = 0; i < inspectionItem.getCriteria().size(); i++) {
                Criteria criteria = inspectionItem.getCriteria().get(i);

                String input1 = criteria.getValue1();
                String input2 = criteria.getValue2();

                switch (criteria.getCriteriaCode()) {
                    case 1: { // Equal To
                        if (NumberUtils.isFraction(input1) && value.equals(NumberUtils.parseFraction(input1))) {
                            resultCode = criteria.getOutcomeCode();
                        }
                    }
                    break;
                    case 2: { // Greater Than
                        if (NumberUtils.isFraction(input1) && value > NumberUtils.parseFraction(input1)) {
                            resultCode = criteria.getOutcomeCode();
                        }
                    }
                    break;
                    case 3: { // Lesser Than
                        if (NumberUtils.isFraction(input1) && value < NumberUtils.parseFraction(input1)) {
                            resultCode = criteria.getOutcomeCode();
                        }
                    }
                    break;
                    case 4: { // Greater than Equal To
                        if (NumberUtils.isFraction(input1) && value >= NumberUtils.parseFraction(input1)) {
                            resultCode = criteria.getOutcomeCode();
                        }
                    }
                    break;
                    case 5: { // Lesser than Equal To
                        if (NumberUtils.isFraction(input1) && value <= NumberUtils.parseFraction(input1)) {
                            resultCode = criteria.getOutcomeCode();
                        }
                    }
                    break;
                    case 6: { // Within
                        if (NumberUtils.isFraction(input1) && NumberUtils.isFraction(input2)
                            && ((value >= NumberUtils.parseFraction(input1)
                                && value <= NumberUtils.parseFraction(input2)) ||
                                (value <= NumberUtils.parseFraction(input1)
                                        && value >= NumberUtils.parseFraction(input2)))) {
                            resultCode = criteria.getOutcomeCode();
                        }
                    }
                    break;
                }
                if (resultCode != null) break; // Stop once we match to first criteria
            }
        }

        // The default case scenario:
        return resultCode == null ? 3: resultCode;
    }

    /**
     * Checks if the given input matches any of the criteria for the provided
     * InspectionItem and returns the valid CriteriaOutcomeCode if it is. Otherwise, this method
     * returns the default criteria outcome code 3.
     *
     * @param value The integer value to be validated against the InspectionItem's criteria
     * @param inspectionItem the item to check the value against
     * @return the outcome code of the first matching criteria, or 3
     */
    public int matchIntegerCriteria(Integer value, InspectionItem inspectionItem) {
        // Same first-match rules as matchDecimalCriteria, with integer bounds; value must not be
        // null.
        Integer resultCode = null;

        if (inspectionItem != null) {
            for (int i = 0; i < inspectionItem.getCriteria().size(); i++) {
                Criteria criteria = inspectionItem.getCriteria().get(i);

                String input1 = criteria.getValue1();
                String input2 = criteria.getValue2();

                switch (criteria.getCriteriaCode()) {
                    case 1: { // Equal To
                        // parseInt returns an int, so value is unboxed and compared numerically,
                        // not by reference.
                        if (NumberUtils.isInteger(input1) && value == Integer.parseInt(input1)) {
                            resultCode = criteria.getOutcomeCode();
                        }
                    }
                    break;
                    case 2: { // Greater Than
                        if (NumberUtils.isInteger(input1) && value > Integer.parseInt(input1)) {
                            resultCode = criteria.getOutcomeCode();
                        }
                    }
                    break;
                    case 3: { // Lesser Than
                        if (NumberUtils.isInteger(input1) && value < Integer.parseInt(input1)) {
                            resultCode = criteria.getOutcomeCode();
                        }
                    }
                    break;
                    case 4: { // Greater than Equal To
                        if (NumberUtils.isInteger(input1) && value >= Integer.parseInt(input1)) {
                            resultCode = criteria.getOutcomeCode();
                        }
                    }
                    break;
                    case 5: { // Lesser than Equal To
                        if (NumberUtils.isInteger(input1) && value <= Integer.parseInt(input1)) {
                            resultCode = criteria.getOutcomeCode();
                        }
                    }
                    break;
                    case 6: { // Within
                        if (NumberUtils.isInteger(input1) && NumberUtils.isInteger(input2)
                                && ((value >= Integer.parseInt(input1)
                                && value <= Integer.parseInt(input2)) ||
                                (value <= Integer.parseInt(input1)
                                        && value >= Integer.parseInt(input2)))) {
                            resultCode = criteria.getOutcomeCode();
                        }
                    }
                    break;
                }
                if (resultCode != null) break; // Stop once we match to first criteria
            }
        }

        // The default case scenario:
        return resultCode == null ? 3: resultCode;
    }

    /**
     * Checks if the given input matches any of the criteria for the provided
     * InspectionItem and returns the valid CriteriaOutcomeCode if it is. Otherwise, this method
     * returns the default criteria outcome code 3.
     *
     * @param value The text value to be validated against the InspectionItem's criteria
     * @param inspectionItem the item to check the value against
     * @return the outcome code of the first matching criteria, or 3
     */
    public int matchTextCriteria(String value, InspectionItem inspectionItem) {
        // Only criteria code 1 is used. Both sides are compared upper-cased, so "OK" and "ok"
        // both match VALUE_1 "ok".
        Integer resultCode = null;

        if (inspectionItem != null) {
            for (int i = 0; i < inspectionItem.getCriteria().size(); i++) {
                Criteria criteria = inspectionItem.getCriteria().get(i);
                String criteriaValue1 = criteria.getValue1().toUpperCase(Locale.US);

                switch (criteria.getCriteriaCode()) {
                    case 1: { /*Text - Equals*/
                        if (value.toUpperCase(Locale.US).equals(criteriaValue1)) {
                            resultCode = criteria.getOutcomeCode();
                        }
                    }
                    break;
                }
                if (resultCode != null) break; // Stop once we match to first criteria
            }
        }

        // The default case scenario:
        return resultCode == null ? 3 : resultCode;
    }

    /**
     * Takes string input and does some validation checking, returning true if the value is
     * valid, or storing an error message and returning false if not.
     *
     * @param input           The string input
     * @param displayDataType the type of input (Decimal, String, Integer, etc.)
     * @return true if valid, or false if not.
     */
    public boolean validateInput(String input, int displayDataType) {
        // A null or empty input is rejected with "CANNOT BE EMPTY". Unknown types are rejected,
        // and the types listed near the end pass with no content check.
        boolean res = true;
        String err_msg = "CANNOT BE EMPTY";

        if (input != null && !input.isEmpty()) {
            err_msg = "";
            switch (displayDataType) {
                // The order of checks picks the message: input that cannot be parsed reports the
                // tenths message before the sign is checked.
                case 3: { /* INTEGER Value, i.e. mileage */

                    if (NumberUtils.isParsableInteger(input)) {
                        if (NumberUtils.isUnsignedInteger(input)) {
                            res = true;
                            err_msg = "";
                        } else {
                            res = false;
                            err_msg = "NUMBER MUST BE POSITIVE";
                        }
                    } else {
                        res = false;
                        err_msg = "DO NOT ENTER TENTHS FOR ODOMETER";
                    }
                }
                break;
                case 15: /* INTEGER Value */
                case 7: { /* INTEGER Value */
                    // A parse failure reports the decimals message before the whole-number check
                    // runs.
                    if (NumberUtils.isParsableInteger(input)) {
                        if (NumberUtils.isInteger(input)) { //SIGNED integer
                            res = true;
                            err_msg = "";
                        } else {
                            res = false;
                            err_msg = "NUMBER MUST BE A WHOLE NUMBER";
                        }
                    } else {
                        res = false;
                        err_msg = "NUMBER MUST BE WHOLE -- CANNOT CONTAIN DECIMALS";
                    }
                }
                break;
                case 6:
                case 17:
                    // Accepted without checks; the error message is left as it was
                    return true;
                case 9: /* DECIMAL Value */
                case 12:
                case 13:
                case 14: {
                    if (NumberUtils.isNumeric(input)) {
                        res = true;
                        err_msg = "";
                    } else {
                        res = false;
                        err_msg = "INVALID DECIMAL INPUT";
                    }
                }
                break;
                case 8: {   /* DECIMAL Value, FRACTION */
                    if (NumberUtils.isFraction(input)) {
                        res = true;
                        err_msg = "";
                    } else {
                        res = false;
                        err_msg = "FRACTION ONLY ALLOWED";
                    }
                }
                break;
                // These types pass with an empty error message and no content check.
                case 11:
                case 10:
                case 4:
                case 16:
                case 2:
                case 1:
                case 5:
                    break;
                default: {
                    res = false;
                    err_msg = "INVALID DISPLAY DATA TYPE CODE PROVIDED";
                }
                break;
            }
        } else {
            res = false;
        }
        // Skipped only by the early return for types 6 and 17.
        errorMessage = err_msg;
        return res;
    }
}
