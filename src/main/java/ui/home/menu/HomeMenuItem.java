/*
 * Builds the entries of the home screen menu. Each entry is identified by a fixed key string that
 * selects its title and icon. createAll creates all entries with the same parent activity and
 * context and returns them in display order. bind later gives each entry a touch listener and a
 * state. getTitle and getIcon both switch on the same key, so a new entry needs a case in each.
 */
package ui.home.menu;

import android.app.Activity;
import android.content.Context;

import app.menu.MenuItemView;
import app.menu.TouchFeedbackListener;

import com.mivolix.android.safefleet.R;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("SpellCheckingInspection")
public class HomeMenuItem extends MenuItemView {

    /**
     * Private so that items come only from createAll. The label must be set before getTitle and
     * getIcon run, because both switch on it.
     */
    private HomeMenuItem(Activity parent, Context context, String type) {
        super(parent, context);
        this.label = type;
        // menuLabel, icon, label and state are inherited from MenuItemView and filled here from
        // the key.
        menuLabel.setText(this.getTitle());
        icon.setImageResource(this.getIcon());
    }

    /**
     * Returns eight items in the order OTHER, HISTORY, INSPECTION, MAINTENANCE, HELP, FORMS,
     * ADMIN, CALLHOME. Their position in the list is their display order.
     */
    public static List<HomeMenuItem> createAll(Context context, Activity callbacks) {
        List<HomeMenuItem> views = new ArrayList<>();
        HomeMenuItem inspectionItem = new HomeMenuItem(callbacks, context, "INSPECTION");
        HomeMenuItem driverItem = new HomeMenuItem(callbacks, context, "DRIVER");
        HomeMenuItem historyItem = new HomeMenuItem(callbacks, context, "HISTORY");
        HomeMenuItem otherItem = new HomeMenuItem(callbacks, context, "OTHER");
        HomeMenuItem adminItem = new HomeMenuItem(callbacks, context, "ADMIN");
        HomeMenuItem formsItem = new HomeMenuItem(callbacks, context, "FORMS");
        HomeMenuItem helpItem = new HomeMenuItem(callbacks, context, "HELP");
        HomeMenuItem callHomeItem = new HomeMenuItem(callbacks, context, "CALLHOME");
        HomeMenuItem maintenanceItem = new HomeMenuItem(callbacks, context, "MAINTENANCE");

        // The driver item is created but not shown in the menu
        views.add(otherItem);
        views.add(historyItem);
        views.add(inspectionItem);
        views.add(maintenanceItem);
        views.add(helpItem);
        views.add(formsItem);
        views.add(adminItem);
        views.add(callHomeItem);

        return views;
    }

    /**
     * Sets the listener first and then the state, on the same item.
     */
    public void bind(MenuItemState state, TouchFeedbackListener listener) {
        this.setListener(listener);
        this.setState(state);
    }

    /**
     * Returns the raw key, such as CALLHOME, not the display title CALL HOME.
     */
    public String getDescription() {
        return label;
    }

    /**
     * An unknown key gives null. Every key that createAll passes has a case here, so the
     * constructor always receives a resource id.
     */
    public Integer getIcon() {
        switch (label) {
            case "INSPECTION": return R.drawable.inspectionIcon;
            case "DRIVER": return R.drawable.driverIcon;
            case "HISTORY": return R.drawable.historyIcon;
            case "OTHER": return R.drawable.otherIcon;
            case "ADMIN": return R.drawable.adminIcon;
            case "FORMS": return R.drawable.formsIcon;
            case "HELP": return R.drawable.helpIcon;
            case "CALLHOME": return R.drawable.callHomeIcon;
            case "MAINTENANCE": return R.drawable.maintenanceIcon;
            default: return null;
        }
    }

    @Override
    public MenuItemState getState() {
        return state;
    }

    /**
     * Maps each key to its display text. For example, INSPECTION becomes START INSPECTION, and an
     * unknown key gives null.
     */
    public String getTitle() {
        switch (label) {
            case "INSPECTION": return "START INSPECTION";
            case "DRIVER": return "DRIVER LOG";
            case "HISTORY": return "INSPECTION HISTORY";
            case "OTHER": return "OTHER";
            case "ADMIN": return "ADMIN";
            case "FORMS": return "FORMS";
            case "HELP": return "HELP";
            case "CALLHOME": return "CALL HOME";
            case "MAINTENANCE": return "ASSET MAINTENANCE";
            default: return null;
        }
    }

}
