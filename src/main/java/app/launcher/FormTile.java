/*
 * Makes the four form tiles of the launcher, each a MenuItemView identified by its label string.
 * The private constructor stores that label and then draws the title and icon that getTitle and
 * getIcon map from it. configure attaches a touch listener and then a state once the tile exists.
 */
package app.launcher;

import android.app.Activity;
import android.content.Context;

import app.menu.MenuItemView;
import app.menu.TouchFeedbackListener;
import com.mivolix.android.safefleet.R;

import java.util.ArrayList;
import java.util.List;

public class FormTile extends MenuItemView {

    /**
     * The list order is new, edit, completed, then tools, matching the order the tiles are added.
     */
    public static List<FormTile> create(Context context, Activity activity) {
        List<FormTile> formTiles = new ArrayList<>();

        FormTile newFormTile = new FormTile(activity, context, "NEW FORM");
        FormTile editFormTile = new FormTile(activity, context, "EDIT FORM");
        FormTile postCheckFormTile = new FormTile(activity, context, "COMPLETED FORMS");
        FormTile toolsTile = new FormTile(activity, context, "FORM TOOLS");

        formTiles.add(newFormTile);
        formTiles.add(editFormTile);
        formTiles.add(postCheckFormTile);
        formTiles.add(toolsTile);

        return formTiles;
    }

    private FormTile(Activity activity, Context context, String tileLabel) {
        super(activity, context);

        if (activity != null || context != null || tileLabel != null) {
            // The label must be stored before getTitle and getIcon run, since both switch on it.
            this.label = tileLabel;
            this.menuLabel.setText(this.getTitle());
            // Only the four labels used by create map to an icon. Any other label yields null from
            // getIcon, and unboxing that null for setImageResource would throw.
            this.icon.setImageResource(this.getIcon());
        }
    }

    /**
     * Sets the listener before the state.
     */
    public void configure(MenuItemState state, TouchFeedbackListener listener) {
        this.setListener(listener);
        this.setState(state);
    }

    /**
     * Returns the raw label, for example EDIT FORM, while getTitle turns that label into FORMS IN
     * PROGRESS.
     */
    public String getDescription() {
        return this.label;
    }

    public Integer getIcon() {
        switch (this.label) {
            case "NEW FORM":
                return R.drawable.new_form;
            case "EDIT FORM":
                return R.drawable.edit_form;
            case "COMPLETED FORMS":
                return R.drawable.completed_forms;
            case "FORM TOOLS":
                return R.drawable.tools;
            default:
                return null;
        }
    }

    public String getTitle() {
        switch (this.label) {
            case "NEW FORM":
                return "START NEW FORM";
            case "EDIT FORM":
                return "FORMS IN PROGRESS";
            case "COMPLETED FORMS":
                return "COMPLETED FORMS";
            case "FORM TOOLS":
                // The displayed title reads FORMS TOOLS, differing from the label FORM TOOLS.
                return "FORMS TOOLS";
            default:
                return null;
        }
    }
}
