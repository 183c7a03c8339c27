/*
 * Builds a labelled dropdown form field from a SpinnerItem. The item's selected-value string acts
 * as a data type that picks the option source: the item's own values, or a string-array resource
 * for states, months, days or years. The item's stored value is preselected. A selection listener
 * keeps selectedValue current and clears any error the ValidatedArrayAdapter is showing. validate
 * marks the field when the chosen entry is an empty string.
 */
package app.form.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.main.form.R;
import app.form.adapter.ValidatedArrayAdapter;
import app.form.item.Selection;
import app.form.item.SpinnerItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpinnerFieldView extends LinearLayout {

    private final Context context;
    private TextView labelView;
    private Spinner spinner;
    /**
     * Empty until a selection is reported by the listener or set by resetSelection.
     */
    private String selectedValue = "";
    private TextView errorView;
    private ValidatedArrayAdapter<String> adapter;

    private String dataType;
    private boolean required;
    private int itemId;
    /**
     * Kept so getSpinnerItems can return the item's Selection objects later.
     */
    SpinnerItem options;

    public SpinnerFieldView(Context context, Object view) {
        super(context);
        this.context = context;
        options = (SpinnerItem) view;
        required = options.isRequired();
        itemId = options.getId();

        // Used as a data-type key in populateSpinner, not as a chosen option.
        dataType = options.getSelectedValue();

        View mSpinnerView = LayoutInflater.from(context).inflate(R.layout.spinner_field_layout, null);

        labelView = (TextView) mSpinnerView.findViewById(R.id.spinnerLabel);
        errorView = (TextView) mSpinnerView.findViewById(R.id.spinnerError);
        labelView.setText(options.getLabel());
        spinner = (Spinner) mSpinnerView.findViewById(R.id.spinnerWidget);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView,
                                       int position, long id) {
                // The displayed string at the chosen position becomes the field's value.
                selectedValue = (String) parent.getItemAtPosition(position);

                // Picking any entry removes a required-field error shown by an earlier validate
                // call.
                if (adapter.hasError) {
                    adapter.clearError();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        populateSpinner(context, options);

        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mParams.setMargins(0, 0, 0, 3);
        mSpinnerView.setLayoutParams(mParams);
        addView(mSpinnerView);
    }

    private void populateSpinner(Context context, SpinnerItem options) {

        List<String> selections = new ArrayList<>();
        int defaultVal = 0;

        // Any other type leaves the list empty. A null type throws NullPointerException, because
        // switching on a null String does.
        switch (dataType) {
            case "CUSTOM":
                // CUSTOM uses the item's own option values; the other cases copy a string-array
                // resource into a new ArrayList.
                selections = options.getOptionValues();
                break;
            case "STATE":
                selections = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.us_states_short)));
                break;
            case "MONTH":
                selections = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.months_values)));
                break;
            case "DAY":
                selections = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.day_values)));
                break;
            case "YEAR":
                selections = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.year_values)));
                break;
        }
        // The stored value is matched by string equality. For options A, B and C, a stored value
        // of B gives index 1. A stored value of Z runs the index to 3, which equals the size, so
        // it falls back to 0.
        if (options.hasValue()) {
            // Advance to the stored value; falls back to the first entry when it is not found
            while (defaultVal < selections.size() && !selections.get(defaultVal).equals(options.getValue())) {
                defaultVal++;
            }
            if (defaultVal == selections.size()) {
                defaultVal = 0;
            }
        }

        // The error view is passed to the adapter so showError and clearError can update it.
        adapter = new ValidatedArrayAdapter<>(context, R.layout.spinner_item_layout,
                R.id.spinnerItemText, selections, errorView);
        spinner.setAdapter(adapter);
        // Without a stored value, the index stays 0, so the first entry is selected.
        spinner.setSelection(defaultVal);
    }

    public void resetSelection() {
        spinner.setSelection(0);
        // Reads the item back from the spinner so the value matches whatever entry 0 is; with an
        // empty list that is null.
        selectedValue = (String) spinner.getSelectedItem();
    }

    public boolean validate() {

        // Fails only when the selected entry's text is empty. An empty list with no selection
        // passes, and the required flag is not consulted here.
        if (spinner.getSelectedItem() != null && spinner.getSelectedItem().toString().equals("")) {
            adapter.showError(context.getString(R.string.required_field_error));
            return false;
        }

        return true;
    }

    public boolean isRequired() {
        return required;
    }

    public SpinnerFieldView getItem() {
        return this;
    }

    public int getItemId() {
        return itemId;
    }

    public String getLabel() {
        // Returned trimmed, unlike the label text as set from the item.
        return labelView.getText().toString().trim();
    }

    public String getSpinnerDataType() {
        return dataType;
    }

    public List<Selection> getSpinnerItems() {
        // Returns the item's Selection objects, not the strings the spinner shows.
        return options.getOptions();
    }

    public String getSpinnerValue() {
        // The last value reported by the selection listener or by resetSelection.
        return selectedValue;

    }
}
