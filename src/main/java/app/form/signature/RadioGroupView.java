package app.form.signature;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.form.item.Selection;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.ui_ux.CustomRadioButton;

import java.util.List;

/**
 * Custom UI view that renders a read-only radio group for displaying selectable options.
 */
public class RadioGroupView extends LinearLayout {

    /**
     * Constructor: Initializes the radio group view with title and options.
     * @param context Application context for view operations
     * @param title Header title for the radio group
     * @param selections List of selectable options with their current values
     */
    public RadioGroupView(Context context, String title, List<Selection> selections) {
        super(context);

        // Create radio group container from layout resource
        LayoutInflater inflater = LayoutInflater.from(context);
        View radioControl = inflater.inflate(R.layout.radio_group_item, null);

        // Set group title text
        TextView titleTextView = radioControl.findViewById(R.id.radio_group_title);
        titleTextView.setText(title);

        // Get container for individual radio buttons
        RadioGroup radioLayout = radioControl.findViewById(R.id.radio_group);

        // Configure layout parameters for the radio group with spacing
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Explicitly set margins for the radio group
        params.setMargins(48, 4, 16, 16); // Left: 48px, Top: 4px, Right: 16px, Bottom: 16px
        // Replaces the RadioGroup's params from the XML. Margins are raw pixels, so their size on
        // screen varies with density.
        radioLayout.setLayoutParams(params);

        // Create individual radio buttons for each selection option
        for (int i = 0; i < selections.size(); i++) {
            // If more than one selection is marked selected, RadioGroup keeps only the last one
            // added checked, since adding a checked button unchecks the previous one.
            RadioButton button = new CustomRadioButton(context, false);
            button.setText(selections.get(i).getValue());
            button.setChecked(selections.get(i).isSelected());
            // Only touch toggling is blocked; the checked state comes from the selection. An empty
            // list shows the title and an empty group.
            button.setClickable(false); // Read-only display
            radioLayout.addView(button);
        }

        // Final configuration
        radioControl.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        addView(radioControl);
    }

    /**
     * Gets the underlying radio group view.
     * @return This radio group view instance
     */
    public View getItem() {
        return this;
    }
}
