/*
 * Builds a labelled RadioGroup from a RadioGroupItem, one button per selection, and checks the
 * button of any selection marked as selected. Reads collect the group's children through
 * FormExporter.collectViews and keep only the RadioButton instances. That gives clearing,
 * validating, exporting and the selected-value lookup the same buttons in the same order. Any
 * check change clears the label error, and validate sets it when nothing is checked.
 */
package app.form.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;
import app.dialog.FormExporter;
import app.form.item.RadioGroupItem;
import app.form.item.Selection;

import com.mivolix.android.transitcheck.ui_ux.CustomRadioButton;

import java.util.ArrayList;
import java.util.List;

public class RadioGroupView extends LinearLayout {

    private final Context context;
    private int itemId;
    private RadioGroup radioGroup;
    private TextView label;
    private boolean required;


    public RadioGroupView(Context context, Object selectionItemRadio) {
        super(context);
        this.context = context;
        // Throws ClassCastException unless the argument is a RadioGroupItem.
        RadioGroupItem item = (RadioGroupItem)selectionItemRadio;
        itemId = item.getId();
        required = item.isRequired();
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.radio_group, null);
        label = (TextView)v.findViewById(R.id.RADIO_LABEL);
        label.setText(item.getLabel());
        radioGroup = (RadioGroup) v.findViewById(R.id.RADIO_GROUP);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // These margins are set on the group itself and indent the buttons. The inflated root gets
        // its own params further down, since it was inflated with no parent.
        params.setMargins(48,4,16,16);
        radioGroup.setLayoutParams(params);

        for (int i = 0; i < item.getSelections().size() ; i++) {
            RadioButton rb = new CustomRadioButton(context, false);
            // Clears the label error on any check change of this button, including when it is
            // unchecked because another button in the group was chosen.
            rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    label.setError(null);
                }
            });
            Selection sel = (Selection) item.getSelections().get(i);
            rb.setText(sel.getValue());
            radioGroup.addView(rb);

            // The button is added before check because RadioGroup gives a child without an id a
            // generated one when it is added, and check needs that id. If several selections are
            // marked as selected, the last one checked wins.
            if(sel.isSelected()) {
                radioGroup.check(rb.getId());
            }
        }
        LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params1.setMargins(0,0,0,3);
        v.setLayoutParams(params1);
        addView(v);
    }

    public void clearSelection() {

        ArrayList<View> allRb = FormExporter.collectViews(radioGroup);

        for (int i = 0; i < allRb.size(); i++) {
            if (allRb.get(i) instanceof RadioButton) {
                ((RadioButton)allRb.get(i)).setChecked(false);
            }
        }
    }

    public boolean validate(){

        // Becomes true if any button is checked. The required flag is not consulted here, and a
        // group with no buttons yields false.
        boolean validateStatus = false;

        ArrayList<View> allRb = FormExporter.collectViews(radioGroup);

        for (int i = 0; i < allRb.size(); i++) {
            if (allRb.get(i) instanceof RadioButton) {
                RadioButton rb = (RadioButton)allRb.get(i);
                if (rb.isChecked()) {
                    validateStatus = true;
                }
            }
        }

        if (!validateStatus) {
            label.setError(context.getString(R.string.FIELD_REQUIRED));
        }

        return validateStatus;
    }

    public boolean getRequired(){
        return required;
    }

    public RadioGroupView getItem() {
        return this;
    }

    public int getItemId() {
        return itemId;
    }

    public String getLabel() {
        return label.getText().toString();
    }

    public List<Selection> getRadioGroupItems() {

        List<Selection> items = new ArrayList<>();

        ArrayList<View> allRb = FormExporter.collectViews(radioGroup);

        for (int i = 0; i < allRb.size(); i++) {
            if (allRb.get(i) instanceof RadioButton) {  // make sure what type of view it is
                RadioButton temp = (RadioButton) allRb.get(i);
                items.add(new Selection(temp.getText().toString(), temp.isChecked()));
            }
        }

        return items;
    }

    public String getSelectedRadioButtonValue() {

        // Returns an empty string when nothing is checked; otherwise the text of the checked
        // button, or the last one found if more than one is checked.
        String result = "";

        ArrayList<View> allRb = FormExporter.collectViews(radioGroup);

        for (int i = 0; i < allRb.size(); i++) {
            if (allRb.get(i) instanceof RadioButton) {  // make sure what type of view it is
                RadioButton temp = (RadioButton) allRb.get(i);
                if (temp.isChecked()){
                    result = temp.getText().toString();
                }
            }
        }

        return result;
    }
}
