package app.drawer;

import app.drawer.NavigationDrawer.DrawerItemListener;
import app.drawer.NavigationDrawer.DrawerMode;

import org.greenrobot.eventbus.EventBus;

public class DrawerEventPublisher implements DrawerItemListener {

    @Override
    public void onDrawerItemClick(String key, DrawerMode mode) {
        // Sends the key to EventBus.getDefault().post, wrapped according to mode. Any other mode
        // sends nothing.
        if (mode.equals(DrawerMode.REGULAR)) {
            EventBus.getDefault().post(new RegularDrawerEvent("Drawer Clicked On", key));
        } else if (mode.equals(DrawerMode.INSPECTION)) {
            EventBus.getDefault().post(new InspectionDrawerEvent("Drawer Clicked On", key));
        }
    }

}
