/*
 * Builds a labelled group of check boxes from a CheckBoxItem, one box per selection, each preset
 * from that selection's selected flag. The boxes are never stored in fields. Clearing, validating
 * and exporting each collect the container's child views through FormExporter.collectViews and
 * keep only the CheckBox instances, so all three see the same boxes in the same order. Any check
 * change clears the label's error, and validate sets that error when no box is checked.
 */
package app.form.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;
import app.dialog.FormExporter;
import app.form.item.CheckBoxItem;
import app.form.item.Selection;

import com.mivolix.android.transitcheck.ui_ux.CustomCheckBox;

import java.util.ArrayList;
import java.util.List;

public class CheckBoxGroupView extends LinearLayout {

    private final Context context;
    private LinearLayout checkBoxContainer;
    private int itemId;
    private TextView label;
    private boolean required;


    public CheckBoxGroupView(Context context, Object selectionItemCheckBox) {
        super(context);
        this.context = context;
        // Throws ClassCastException unless the argument is a CheckBoxItem; nothing has been
        // inflated before this point.
        CheckBoxItem item = (CheckBoxItem)selectionItemCheckBox;
        required = item.isRequired();
        itemId = item.getId();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the root gets no layout params from the XML; they are set
        // explicitly before the root is added at the end.
        View v = inflater.inflate(R.layout.checkbox_group, null);
        label = (TextView) v.findViewById(R.id.CHECKBOX_LABEL);
        label.setText(item.getLabel());
        checkBoxContainer = (LinearLayout)v.findViewById(R.id.CHECKBOX_CONTAINER);

        for (int i = 0; i < item.getSelections().size() ; i++) {

            // Stored as a CheckBox, so CustomCheckBox has to be a CheckBox subclass; the
            // instanceof checks below rely on that.
            CheckBox cb = new CustomCheckBox(context);
            cb.setBackgroundColor(getResources().getColor(R.color.editTextLight));
            // The listener is attached before setChecked, so applying the preset state also fires
            // it. Any later check or uncheck clears the label error that validate set.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    label.setError(null);
                }
            });
            Selection sel = (Selection) item.getSelections().get(i);
            cb.setText(sel.getValue());
            cb.setChecked(sel.isSelected());

            LayoutParams params1 = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params1.weight = 1.0f; // this takes up the left over space
            // Margins depend on position. With three selections, the first gets top 8, the middle
            // one bottom 4 and the last bottom 16. With a single selection the first branch wins,
            // so that box gets top 8 and no bottom margin.
            if (i == 0 ) {
                //First checkbox
                params1.setMargins(48,8,0,0);
            } else {
                if (i == item.getSelections().size() - 1) {
                    params1.setMargins(48,0,0,16);
                } else {
                    params1.setMargins(48,0,0,4);
                }
            }


            cb.setLayoutParams(params1);
            checkBoxContainer.addView(cb);
        }
        LayoutParams params;
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.setMargins(0,0,0,3);
        v.setLayoutParams(params);
        addView(v);
    }

    public void clearSelection() {
        //--- Get all CB from the container
        ArrayList<View> allCB = FormExporter.collectViews(checkBoxContainer);

        for (int i = 0; i < allCB.size(); i++) {
            if (allCB.get(i) instanceof CheckBox) {
                ((CheckBox)allCB.get(i)).setChecked(false);
            }
        }
    }

    public boolean validate(){

        // Becomes true as soon as any box is checked. The required flag is not consulted here, and
        // a group with no boxes yields false.
        boolean validateStatus = false;

        ArrayList<View> allCB = FormExporter.collectViews(checkBoxContainer);

        for (int i = 0; i < allCB.size(); i++) {
            if (allCB.get(i) instanceof CheckBox) {
                CheckBox cb = (CheckBox)allCB.get(i);
                if (cb.isChecked()) {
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

    public List<Selection> getCheckBoxItems() {

        List<Selection> items = new ArrayList<>();

        ArrayList<View> allCb = FormExporter.collectViews(checkBoxContainer);

        // Builds one Selection per box in container order, from the displayed text and the current
        // checked state rather than from the original item.
        for (int i = 0; i < allCb.size(); i++) {
            if (allCb.get(i) instanceof CheckBox) {  // make sure what type of view it is
                CheckBox temp = (CheckBox) allCb.get(i);
                items.add(new Selection(temp.getText().toString(), temp.isChecked()));
            }
        }

        return items;
    }

    public CheckBoxGroupView getItem() {
        return this;
    }

    public int getItemId() {
        return itemId;
    }

    public String getLabel() {
        return label.getText().toString();
    }
}
