/*
 * Shows a vehicle's maintenance items on three tabs (outstanding, assigned and completed), each
 * backed by a fragment, and may fetch fresh items first. onCreate reads ids from the intent and
 * builds the pager and tabs. It then either schedules sync task 28 and marks isLoading, or checks
 * whether the vehicle is stored locally. When a MaintenanceItemsSync result arrives, isLoading is
 * cleared and each refresh listener that has been set is told to reload.
 */
package com.mivolix.android.transitcheck.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.activities.maintenanceitems.AssignedMaintenanceFragment;
import com.mivolix.android.transitcheck.activities.maintenanceitems.OutstandingMaintenanceFragment;
import com.mivolix.android.transitcheck.activities.maintenanceitems.RecentMaintenanceFragment;
import com.mivolix.android.transitcheck.inspection.VehicleMaintenanceItems;
import com.mivolix.android.transitcheck.services.TaskFactory;
import com.mivolix.android.transitcheck.support.NetworkUtils;
import com.mivolix.android.transitcheck.tasks.MaintenanceItemsSync;
import com.mivolix.core.ui.ToastHelper;

import app.scheduler.TaskScheduler;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityVehicleMaintenanceItems extends BaseActivity {


    /**
     * Set in onCreate only when no sync is scheduled: true when the vehicle is not found in the
     * local database.
     */
    private boolean vehicleUnlinked = false;
    private boolean isLoading = false;

    public boolean isVehicleUnlinked() {
        return vehicleUnlinked;
    }
    public boolean isLoading() {
        return isLoading;
    }

    /**
     * Read from intent extras, with -1 when absent; itemId decides both the toolbar setup and
     * whether a sync runs.
     */
    private Integer vehicleId;
    private Integer itemId;
    private Integer locationId;
    public Integer getItemId() {
        return itemId;
    }
    public Integer getLocationId() {
        return locationId;
    }
    public Integer getVehicleId() {
        return vehicleId;
    }



    /**
     * Public slots filled from outside; each may stay null, and it is then skipped.
     */
    public RefreshListener outstandingListener;
    public RefreshListener assignedListener;
    public RefreshListener completedListener;

    public interface RefreshListener {
        void onRefresh();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vehicle_maintenance_items);

        refreshHeader();

        final Intent intent = getIntent();
        vehicleId = intent.getIntExtra("VEHICLE ID", -1);
        itemId = intent.getIntExtra("ITEM ID", -1);
        locationId = intent.getIntExtra("LOCATION ID", -1);

        int pageToDisplay = intent.getIntExtra("PAGE TO DISPLAY", -1);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);

        MaintenancePagerAdapter adapter = new MaintenancePagerAdapter(getSupportFragmentManager());
        // itemId > 0 disables the toolbar and passes false as configureToolbar's first argument;
        // the tab titles are the same either way.
        if (itemId > 0) {
            setToolbarEnabled(false);
            adapter.setTitles(new String[]{"OUTSTANDING", "ASSIGNED", "COMPLETED"});
            configureToolbar(false, false);
        } else {
            adapter.setTitles(new String[]{"OUTSTANDING", "ASSIGNED", "COMPLETED"});
            configureToolbar(true, false);
        }

        // Titles must be set before this point, since getCount reads titles.length.
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        // Replaces each tab's default view with the custom layout carrying the same title.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(adapter.createTabView(i));
            }
        }

        // The default of -1 leaves the pager on its first page.
        if (pageToDisplay > -1) {
            viewPager.setCurrentItem(pageToDisplay);
        }

        // A sync runs only with a network and itemId below 0. itemId 0 falls to the else branch:
        // opened online with itemId 0, no sync runs and vehicleUnlinked is set instead.
        if (NetworkUtils.isNetworkConnected() && itemId < 0) {
            Bundle taskData = new Bundle();
            taskData.putString("VEHICLE_ID", vehicleId.toString());
            AppReve.getInstance2().getTaskScheduler().scheduleImmediate(
                    TaskFactory.createTask(28, taskData),
                    TaskScheduler.ScheduleMode.TRANSIT_CHECK
            );
            // Cleared again in onMessageEvent.
            isLoading = true;
        } else {
            vehicleUnlinked = !VehicleMaintenanceItems.isVehicleStored(AppReve.getInstance2().getDatabase(), vehicleId);
        }

    }


    /**
     * Any sync result, success or not, ends loading; only "_FAILED" also shows a warning toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MaintenanceItemsSync.SyncResult syncResult) {
        switch (syncResult.getName()) {
            case "_FAILED":
                ToastHelper.showWarning("FAILED TO RETRIEVE MAINTENANCE ITEMS");
                break;
        }

        isLoading = false;

        if (outstandingListener != null) {
            outstandingListener.onRefresh();
        }

        if (assignedListener != null) {
            assignedListener.onRefresh();
        }


        if (completedListener != null) {
            completedListener.onRefresh();
        }

    }


    /**
     * Three-page adapter: the page index picks the fragment, and getItem returns null for any
     * index past 2.
     */
    class MaintenancePagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        String[] titles;

        MaintenancePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: {
                    return new OutstandingMaintenanceFragment();
                }

                case 1: {
                    return new AssignedMaintenanceFragment();
                }

                case 2: {
                    return new RecentMaintenanceFragment();
                }
            }

            return null;
        }

        /**
         * Inflated with no parent, then labelled with the title at the given position.
         */
        View createTabView(int position) {
            View itemView = LayoutInflater.from(ActivityVehicleMaintenanceItems.this).inflate(R.layout.custom_maintenance_tab, null);
            TextView tv = (TextView) itemView.findViewById(R.id.custom_text);
            tv.setText(titles[position]);
            return itemView;
        }

        void setTitles(String[] titles) {
            this.titles = titles;
        }
    }


    /**
     * Returns true without inflating any menu items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
