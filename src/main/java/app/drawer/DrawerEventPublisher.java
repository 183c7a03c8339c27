package app.drawer;

import app.drawer.NavigationDrawer.DrawerItemListener;
import app.drawer.NavigationDrawer.DrawerMode;

import org.greenrobot.eventbus.EventBus;

public class DrawerEventPublisher implements DrawerItemListener {

    @Override
    public void onDrawerItemClick(String key, DrawerMode mode) {
        // Sends the key to EventBus.getDefault().l, wrapped according to mode. Any other mode
        // sends nothing.
        if (mode.equals(DrawerMode.REGULAR)) {
            EventBus.getDefault().l(new RegularDrawerEvent("Drawer Clicked On", key));
        } else if (mode.equals(DrawerMode.INSPECTION)) {
            EventBus.getDefault().l(new InspectionDrawerEvent("Drawer Clicked On", key));
        }
    }

}
