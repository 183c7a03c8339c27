/*
 * Wires a drawer menu into a layout whose DrawerLayout, menu button, list, version label and lock
 * area are all looked up in rootView. After construction, setUpMenu must be called once with the
 * groups to show, and it registers the drawer listener, the toggle button and the list listeners.
 * Group and child clicks pass the clicked key and the mode to the DrawerItemListener. The mode
 * also decides whether a group click closes the drawer and whether the lock area is shown.
 * drawerOpen and expandedGroup are shared by the button, the drawer callbacks and the list
 * listeners.
 */
package app.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;

import app.core.TransitCheckApplication;
import app.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NavigationDrawer extends DrawerLayout {

    private static final String TAG = NavigationDrawer.class.getSimpleName();

    private DrawerItemListener itemListener;
    private View rootView;
    private Context context;
    private DrawerMode mode;

    private ImageView menuButton;
    private DrawerLayout drawer;
    private ExpandableListView groupList;
    /**
     * Position of the last expanded group, or -1 before any group has been expanded.
     */
    private int expandedGroup = -1;

    /**
     * Mirrors the drawer state so the menu button knows whether to open or close. It is set by
     * both the toggle and the drawer callbacks.
     */
    private boolean drawerOpen = false;

    public NavigationDrawer(DrawerItemListener itemListener, Activity activity, Context context, View rootView, DrawerMode mode) {
        super(context);
        this.itemListener = itemListener;
        this.context = context;
        this.rootView = rootView;
        this.mode = mode;
        // rootView must contain R.id.drawerLayout. Every drawer call below goes through this
        // view, not through this instance.
        this.drawer = rootView.findViewById(R.id.drawerLayout);
    }

    /* Public methods */

    public void setUpMenu(List<MenuGroup> groups) {
        // Registers drawerListener before the button is wired, so its opened and closed callbacks
        // keep drawerOpen in step.
        this.drawer.addDrawerListener(drawerListener);
        // Each setup step looks views up in rootView, so all of these ids must exist in that
        // layout or the step fails on a null view.
        setUpMenuButton();
        setUpGroupList(groups);
        setUpVersionNumber();
        setUpLockIcon();
    }

    /**
     * LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and stops the user from swiping it open.
     */
    public void lockDrawer() {
        this.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    private void setUpMenuButton() {
        this.menuButton = rootView.findViewById(R.id.menuButton);
        this.menuButton.setVisibility(View.VISIBLE);
        this.menuButton.setOnClickListener(toggleClickListener);
        showMenuButton();
    }

    private void showMenuButton() {
        this.menuButton.setVisibility(View.VISIBLE);
    }

    private void setUpGroupList(List<MenuGroup> groups) {
        this.groupList = rootView.findViewById(R.id.menuList);
        // The adapter gets the application context from TransitCheckApplication rather than the
        // context passed to this constructor.
        MenuAdapter adapter = new MenuAdapter(groups, TransitCheckApplication.getInstance().getApplicationContext());
        this.groupList.setAdapter(adapter);
        this.groupList.setOnGroupClickListener(this.groupClickListener);
        this.groupList.setOnChildClickListener(this.childClickListener);
        this.groupList.setOnGroupExpandListener(this::onGroupExpanded);
    }

    private void setUpVersionNumber() {
        try {
            PackageManager manager = this.context.getPackageManager();
            // Flags of 0 request only the basic package info, which is enough for versionName.
            PackageInfo info = manager.getPackageInfo(this.context.getPackageName(), 0);
            TextView versionNumber = rootView.findViewById(R.id.versionNumber);
            versionNumber.setText(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logError(TAG, e.getMessage());
        }
    }

    private void setUpLockIcon() {
        RelativeLayout lockLayout = rootView.findViewById(R.id.lockLayout);

        // The lock area is hidden only in INSPECTION mode and left as laid out in REGULAR mode.
        if (this.mode.equals(DrawerMode.INSPECTION)) {
            lockLayout.setVisibility(View.GONE);
        }
    }

    // Keeps only one group expanded at a time
    private void onGroupExpanded(int group) {
        // For example, with group 1 expanded, expanding group 3 collapses 1 and stores 3.
        // Expanding the first group from -1 collapses nothing.
        if (this.expandedGroup != -1 && group != this.expandedGroup) {
            this.groupList.collapseGroup(this.expandedGroup);
        }
        this.expandedGroup = group;
    }

    /* Button and Swipe control */

    private final OnClickListener toggleClickListener = view -> {
        // Flips drawerOpen before acting, so two taps open and then close the drawer from the left
        // (START) edge.
        if (this.drawerOpen) {
            this.drawerOpen = false;
            this.drawer.closeDrawer(Gravity.START);
        }
        else {
            this.drawerOpen = true;
            this.drawer.openDrawer(Gravity.START);
        }
    };

    private final DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) { }

        @Override
        public void onDrawerStateChanged(int newState) { }

        @Override
        public void onDrawerOpened(View drawerView) {
            drawerOpen = true;
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            drawerOpen = false;
            // Closing the drawer also collapses the stored group, so the menu reopens with that
            // group folded.
            groupList.collapseGroup(expandedGroup);
        }
    };

    private final ExpandableListView.OnGroupClickListener groupClickListener = (expandableListView, view, position, id) -> {
        ExpandableListAdapter adapter = expandableListView.getExpandableListAdapter();
        MenuGroup menuGroup = (MenuGroup) adapter.getGroup(position);
        itemListener.onDrawerItemClick(menuGroup.getKey(), mode);
        // Only INSPECTION mode closes the drawer on a group click. REGULAR mode does not.
        if (mode == DrawerMode.INSPECTION) {
            drawer.closeDrawer(Gravity.START);
        }
        // Returning false leaves expand and collapse to the ExpandableListView, which then calls
        // onGroupExpanded.
        return false;
    };

    private final ExpandableListView.OnChildClickListener childClickListener =
            (expandableListView, view, group, child, id) -> {
                ExpandableListAdapter adapter = expandableListView.getExpandableListAdapter();
                MenuItem itemKey = (MenuItem) adapter.getChild(group, child);
                itemListener.onDrawerItemClick(itemKey.getKey(), mode);

                // Child clicks close the drawer in every mode.
                drawer.closeDrawer(Gravity.START);

                // Returning false marks the click as not consumed by this listener.
                return false;
            };

    /* Interface and data structures */

    public interface DrawerItemListener {
        /**
         * Method to perform desired action when navigation drawer is clicked
         * @param key Identifier for each of the menu elements within the drawer
         * @param mode Inspection mode type
         */

        void onDrawerItemClick(String key, DrawerMode mode);
    }

    /**
     * Fields other than key are package-visible so MenuAdapter reads them directly.
     */
    static class MenuItem {

        private final String key;
        final int iconRes;
        final String title;
        final String subtitle;

        MenuItem(int iconRes, String title, String subtitle, String key) {
            this.iconRes = iconRes;
            this.title = title;
            this.subtitle = subtitle;
            this.key = key;
        }

        String getKey() {
            return this.key;
        }
    }

    public static class MenuGroup implements Serializable {

        private final String key;
        final int iconRes;
        final String title;
        final String subtitle;
        /**
         * Starts empty, so a group never given children shows none and its getChildrenCount is 0.
         */
        private List<MenuItem> children = new ArrayList<>();

        MenuGroup(int iconRes, String title, String subtitle, String key) {
            this.iconRes = iconRes;
            this.title = title;
            this.subtitle = subtitle;
            this.key = key;
        }

        String getKey() {
            return this.key;
        }

        List<MenuItem> getChildren() { return this.children; }

        void setChildren(List<MenuItem> children) {
            this.children = children;
        }
    }

    public enum DrawerMode {
        REGULAR,
        INSPECTION
    }
}
