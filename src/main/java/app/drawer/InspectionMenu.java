/*
 * Builds the fixed list of drawer groups shown during an inspection. Each group and child is built
 * with its key as the last constructor argument, and that key is what the drawer later hands to
 * its item listener. Children are attached with setChildren after each group is built. Help calls
 * no setChildren, so it keeps its default empty child list. The final order is inspections, tools,
 * then GPS and demo only when hasGPS is true, and help last.
 */
package app.drawer;

import app.drawer.NavigationDrawer.MenuGroup;
import app.drawer.NavigationDrawer.MenuItem;
import com.mivolix.android.safefleet.R;

import java.util.ArrayList;
import java.util.List;

public class InspectionMenu {

    private final List<MenuGroup> groups;

    public InspectionMenu(boolean hasGPS) {

        this.groups = new ArrayList<>();

        // Inspections
        MenuGroup inspections = new MenuGroup(R.drawable.inspections, "INSPECTIONS", "", "INSPECTIONS");
        List<MenuItem> inspectionChildren = new ArrayList<>();
        // Title and subtitle are the two lines MenuAdapter draws, while the fourth argument is the
        // key, here RETRIEVE PREVIOUS INSPECTIONS.
        inspectionChildren.add(new MenuItem(R.drawable.inspection_history, "INSPECTION", "HISTORY", "RETRIEVE PREVIOUS INSPECTIONS"));
        inspectionChildren.add(new MenuItem(R.drawable.latest_inspection, "DISPLAY LATEST", "INSPECTION", "DISPLAY LATEST INSPECTION"));
        inspectionChildren.add(new MenuItem(R.drawable.email_inspections, "EMAIL PREVIOUS", "INSPECTIONS", "EMAIL PREVIOUS INSPECTIONS"));
        inspections.setChildren(inspectionChildren);

        // Tools
        MenuGroup tools = new MenuGroup(R.drawable.tools, "TOOLS", "", "TOOLS");
        List<MenuItem> toolsChildren = new ArrayList<>();
        toolsChildren.add(new MenuItem(R.drawable.sync_data, "SYNC", "DATA", "SYNC DATABASE"));
        toolsChildren.add(new MenuItem(R.drawable.device_status, "DEVICE", "STATUS", "DEVICE STATUS"));
        toolsChildren.add(new MenuItem(R.drawable.init_device, "INIT", "DEVICE", "INITIALIZE TABLET"));
        tools.setChildren(toolsChildren);

        // Help
        MenuGroup help = new MenuGroup(R.drawable.help, "HELP", "", "HELP");

        // Init group list
        this.groups.add(inspections);
        this.groups.add(tools);

        // With hasGPS false the list ends with three groups (inspections, tools, help); with true
        // it ends with five.
        if (hasGPS) {
            MenuGroup gps = new MenuGroup(R.drawable.gps, "GPS", "", "GPS");
            List<MenuItem> gpsChildren = new ArrayList<>();
            gpsChildren.add(new MenuItem(R.drawable.start_gps, "START", "GPS", "START GPS"));
            gpsChildren.add(new MenuItem(R.drawable.stop_gps, "STOP", "GPS", "STOP GPS"));
            gps.setChildren(gpsChildren);

            // Demo
            MenuGroup demo = new MenuGroup(R.drawable.demo, "DEMO", "", "GPS");
            List<MenuItem> demoChildren = new ArrayList<>();
            demoChildren.add(new MenuItem(R.drawable.start_demo, "START", "DEMO MODE", "START DEMO MODE"));
            demoChildren.add(new MenuItem(R.drawable.stop_demo, "STOP", "DEMO MODE", "STOP DEMO MODE"));
            demo.setChildren(demoChildren);

            this.groups.add(gps);
            this.groups.add(demo);
        }

        // Help is added after the optional GPS block so it stays last in both cases.
        this.groups.add(help);
    }

    /**
     * Returns the internal list itself, so a caller that changes it changes this menu.
     */
    public List<MenuGroup> getGroups() {
        return this.groups;
    }

}
