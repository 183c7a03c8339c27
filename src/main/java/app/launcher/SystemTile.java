/*
 * Makes the four system tiles of the launcher, each a MenuItemView identified by its label string.
 * Construction stores the label, then shows the title and icon derived from it through getTitle
 * and getIcon. configure attaches a touch listener and then a state after creation.
 */
package app.launcher;

import android.app.Activity;
import android.content.Context;

import app.menu.MenuItemView;
import app.menu.TouchFeedbackListener;
import com.mivolix.android.safefleet.R;

import java.util.ArrayList;
import java.util.List;

public class SystemTile extends MenuItemView {

    public static List<SystemTile> create(Context context, Activity activity) {
        List<SystemTile> systemTiles = new ArrayList<>();

        // Tiles are added as NFC, BLUETOOTH, DIAGNOSTICS, SETTINGS, and that is the order of the
        // returned list.
        SystemTile scpTile = new SystemTile(activity, context, "NFC");
        SystemTile bluetoothTile = new SystemTile(activity, context, "BLUETOOTH");
        SystemTile diagnosticsTile = new SystemTile(activity, context, "DIAGNOSTICS");
        SystemTile notesTile = new SystemTile(activity, context, "SETTINGS");

        systemTiles.add(scpTile);
        systemTiles.add(bluetoothTile);
        systemTiles.add(diagnosticsTile);
        systemTiles.add(notesTile);

        return systemTiles;
    }

    private SystemTile(Activity activity, Context context, String tileLabel) {
        super(activity, context);

        if (activity != null || context != null || tileLabel != null) {
            // Both getTitle and getIcon switch on label, so it is assigned before either runs.
            this.label = tileLabel;
            this.menuLabel.setText(this.getTitle());
            // Labels outside the four used by create give a null icon, and unboxing that null here
            // would throw.
            this.icon.setImageResource(this.getIcon());
        }
    }

    /**
     * Sets the listener first, then the state.
     */
    public void configure(MenuItemState state, TouchFeedbackListener listener) {
        this.setListener(listener);
        this.setState(state);
    }

    /**
     * Returns the raw label, for example NFC, not the shown title NFC USER MANAGEMENT.
     */
    public String getDescription() {
        return this.label;
    }

    public Integer getIcon() {
        switch (this.label) {
            case "NFC":
                return R.drawable.nfc;
            case "BLUETOOTH":
                return R.drawable.bluetooth;
            case "DIAGNOSTICS":
                return R.drawable.diagnostics;
            case "SETTINGS":
                // SETTINGS reuses the same tools drawable that FormTile shows for FORM TOOLS.
                return R.drawable.tools;
            default:
                return null;
        }
    }

    public String getTitle() {
        switch (this.label) {
            case "NFC":
                return "NFC USER MANAGEMENT";
            case "BLUETOOTH":
                return "RELATE BLUETOOTH DEVICE";
            case "DIAGNOSTICS":
                return "PTM DIAGNOSTICS";
            case "SETTINGS":
                return "SETTINGS";
            default:
                return null;
        }
    }
}
