package app.core;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.LifecycleObserver;

import com.mivolix.android.safefleet.R;
import com.mivolix.core.activity.ActivityTimeout;

import app.database.ConfigStore;
import app.drawer.DrawerEventPublisher;
import app.drawer.InspectionMenu;
import app.drawer.NavigationDrawer;
import app.drawer.ToolsMenu;

/**
 * Base of every screen: a header with the title, subtitle and timer, the content frame the
 * subclass layout goes into, and the navigation drawer (app menu, or the inspection tools).
 */
public class BaseActivity extends AppCompatActivity {

    protected TextView titleView;
    protected TextView titleText;
    public FlashlightController torchController;

    private TextView subtitleView;
    private TextView timeView;
    private View menuButton;
    private FrameLayout contentFrame;
    private DrawerLayout drawerLayout;
    private NavigationDrawer navigationDrawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_core);
        contentFrame = findViewById(R.id.core_content);
        titleView = titleText = findViewById(R.id.toolbar_title);
        subtitleView = findViewById(R.id.toolbar_subtitle);
        timeView = findViewById(R.id.toolbar_time);
        menuButton = findViewById(R.id.menuButton);
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        torchController = new FlashlightController(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        contentFrame.removeAllViews();
        getLayoutInflater().inflate(layoutResID, contentFrame, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TransitCheckApplication.getInstance().setCurrentActivity(this);
        onUserInteraction();
    }

    /** TABLETTIMEOUT (portal option, minutes) without a touch opens the inactivity screen; the login screen stays. */
    private final Handler idleHandler = new Handler(Looper.getMainLooper());
    private final Runnable idleTimeout = () -> startActivity(new Intent(this, ActivityTimeout.class));

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        idleHandler.removeCallbacks(idleTimeout);
        String minutes = String.valueOf(new ConfigStore().getValue("TABLETTIMEOUT"));
        if (!(this instanceof ActivityTimeout) && !getClass().getName().endsWith(".ActivityMain") && minutes.matches("[1-9][0-9]*")) {
            idleHandler.postDelayed(idleTimeout, Long.parseLong(minutes) * 60000L);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        idleHandler.removeCallbacks(idleTimeout);
    }

    /**
     * showMenu: the drawer with the app menu; inspectionMode: the drawer with the inspection tools.
     * With neither the menu button is hidden and the drawer stays closed.
     */
    public void setupToolbar(boolean showMenu, boolean inspectionMode) {
        if (navigationDrawer == null && (showMenu || inspectionMode)) {
            navigationDrawer = new NavigationDrawer(new DrawerEventPublisher(), this, this, drawerLayout,
                    inspectionMode ? NavigationDrawer.DrawerMode.INSPECTION : NavigationDrawer.DrawerMode.REGULAR);
            navigationDrawer.setUpMenu(inspectionMode ? new ToolsMenu().getGroups()
                    : new InspectionMenu(new ConfigStore().getGpsEnabled()).getGroups());
        }
        setToolbarMenuEnabled(navigationDrawer != null);
    }

    public void setupToolbar(boolean showMenu) { setupToolbar(showMenu, false); }
    public void setupActionBar(boolean showMenu, boolean inspectionMode) { setupToolbar(showMenu, inspectionMode); }
    public void setupHeader(boolean showMenu, boolean inspectionMode) { setupToolbar(showMenu, inspectionMode); }
    public void setUpHeader(boolean showMenu, boolean inspectionMode) { setupToolbar(showMenu, inspectionMode); }
    public void setupNavigation(boolean showMenu, boolean inspectionMode) { setupToolbar(showMenu, inspectionMode); }
    public void configureToolbar(boolean showMenu, boolean inspectionMode) { setupToolbar(showMenu, inspectionMode); }
    public void configureSidebar(boolean showMenu, boolean inspectionMode) { setupToolbar(showMenu, inspectionMode); }
    public void setToolbarState(boolean showMenu, boolean inspectionMode) { setupToolbar(showMenu, inspectionMode); }
    public void configureScreen(boolean showMenu, boolean inspectionMode) { setupToolbar(showMenu, inspectionMode); }
    public void configureScreen(boolean showMenu) { setupToolbar(showMenu, false); }
    public void configureWindow(boolean showMenu) { setupToolbar(showMenu, false); }

    /** Shows or hides the menu button; the drawer opens by swipe only while it is shown. */
    public void setToolbarMenuEnabled(boolean enabled) {
        menuButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        setNavigationEnabled(enabled);
    }

    public void setToolbarEnabled(boolean enabled) { setToolbarMenuEnabled(enabled); }

    /** Locks or unlocks the drawer against swipes; the menu button still opens it. */
    public void setNavigationEnabled(boolean enabled) {
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void setActionBarTitle(String title) { titleView.setText(title); }
    public void setUserName(String name) { setActionBarTitle(name); }

    public void setTitleClickListener(View.OnClickListener listener) { titleView.setOnClickListener(listener); }

    public void setHeaderSubtitle(String subtitle) {
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(subtitle == null || subtitle.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void setHeaderText(String subtitle) { setHeaderSubtitle(subtitle); }
    public void setTitleText(String subtitle) { setHeaderSubtitle(subtitle); }
    public void setTemplateTitle(String subtitle) { setHeaderSubtitle(subtitle); }
    public void setSubtitleText(String subtitle) { setHeaderSubtitle(subtitle); }
    public void setToolbarSubtitle(String subtitle) { setHeaderSubtitle(subtitle); }

    /** The inspection timer in the header; an empty text hides it. */
    public void updateTimeText(String time) {
        timeView.setText(time);
        timeView.setVisibility(time == null || time.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public ListenerRegistry getListenerRegistry() { return new ListenerRegistry(); }

    /** Attaches lifecycle-aware helpers (GPS, light sensor) to this screen's lifecycle. */
    public class ListenerRegistry {
        public void register(LifecycleObserver observer) { getLifecycle().addObserver(observer); }
        public void unregister(LifecycleObserver observer) { getLifecycle().removeObserver(observer); }
    }
}
