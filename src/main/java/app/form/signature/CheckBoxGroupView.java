package app.form.signature;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.form.item.Selection;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.ui_ux.CustomCheckBox;

import java.util.List;

/**
 * Custom UI view that renders a read-only checkbox group for displaying selectable options.
 */
public class CheckBoxGroupView extends LinearLayout {

    /**
     * Constructor: Initializes the checkbox group view with title and options.
     * @param context Application context for view operations
     * @param title Header title for the checkbox group
     * @param selections List of selectable options with their current values
     */
    public CheckBoxGroupView(Context context, String title, List<Selection> selections) {
        super(context);

        // Create checkbox group container from layout resource
        LayoutInflater inflater = LayoutInflater.from(context);
        // Null parent means the XML root's layout params are dropped; they are replaced with
        // MATCH_PARENT (-1) before this view is added.
        View checkboxControl = inflater.inflate(R.layout.checkbox_group_item, null);

        // Set group title text
        TextView titleTextView = checkboxControl.findViewById(R.id.checkbox_group_title);
        titleTextView.setText(title);

        // Get container for individual checkboxes
        LinearLayout checkboxLayout = checkboxControl.findViewById(R.id.checkbox_container);

        // Configure layout parameters for checkboxes
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Weight with WRAP_CONTENT shares leftover space in the container equally among the
        // checkboxes. Margins are raw pixels, not dp.
        params.weight = 1.0f; // Equal weight distribution
        params.setMargins(32, 0, 16, 0); // Left and right margins

        // Create individual checkboxes for each selection option
        for (int i = 0; i < selections.size(); i++) {
            CheckBox checkbox = new CustomCheckBox(context);
            checkbox.setText(selections.get(i).getValue());
            checkbox.setChecked(selections.get(i).isSelected());
            // Blocks toggling by touch only; setChecked above still sets the state from the
            // selection.
            checkbox.setClickable(false); // Read-only display
            checkboxLayout.addView(checkbox);
            // Set after addView so these params replace the container's defaults. All checkboxes
            // share this one params object, so changing it affects every box. An empty list shows
            // only the title.
            checkbox.setLayoutParams(params);
        }

        // Final configuration
        checkboxControl.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        addView(checkboxControl);
    }

    /**
     * Gets the underlying checkbox group view.
     * @return This checkbox group view instance
     */
    public View getItem() {
        return this;
    }
}
