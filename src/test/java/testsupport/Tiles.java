package testsupport;

import android.app.Activity;

import app.menu.MenuItemView;

/** The menu screens' tiles (staff menu, admin menu): found by the label they show, pressed like a finger. */
public final class Tiles {
    public static MenuItemView tile(Activity screen, String label) {
        return (MenuItemView) InspectionStart.find(screen.getWindow().getDecorView(),
                v -> v instanceof MenuItemView && label.contentEquals(((MenuItemView) v).getMenuLabel().getText()));
    }

    /** Presses the tile; the screen it opens, or null. */
    public static Activity open(Activity screen, String label) {
        InspectionStart.press(tile(screen, label).icon);
        return Tablet.follow(screen);
    }
}
