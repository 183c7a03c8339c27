package com.mivolix.android.transitcheck.activities;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.activities.templates.AllTemplatesFragment;
import com.mivolix.android.transitcheck.activities.templates.RepairTemplatesFragment;
import com.mivolix.android.transitcheck.inspection.Inspection;
import com.mivolix.android.transitcheck.inspection.Vehicle;

import app.database.Staff;
import app.util.PrefsStore;

/**
 * Template picker between the menus and ActivityInspection. Hosts AllTemplatesFragment and, outside
 * fuel mode, RepairTemplatesFragment as tabs. Staff and vehicle come from the USER / EASY_VIN extras,
 * else from the last login and vehicle choice; the draft inspection is the INSPECTION row when one is
 * given, else a new row for that staff and vehicle.
 */
public class ActivityVehicleTemplate extends BaseActivity {

    public interface TemplateListener {
        void onBackFromSubList();
    }

    public boolean fuelMode = false;
    public TemplateListener templateListener;
    public TemplateListener repairListener;

    private Staff staff;
    private Vehicle vehicle;
    private Inspection inspection;
    private ViewPager viewPager;

    public Staff getStaff() {
        return staff;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public Inspection getInspection() {
        return inspection;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_template);

        Intent intent = getIntent();
        fuelMode = intent.getBooleanExtra("FUEL_INSPECTION", false);
        SQLiteDatabase database = AppReve.getInstance2().getDatabase();

        staff = new Staff(database);
        staff.loadById(intent.getIntExtra("USER", PrefsStore.getInt2("LAST_USER_ID", -1)));

        vehicle = new Vehicle(database);
        String easyVin = intent.getStringExtra("EASY_VIN");
        if (easyVin == null || easyVin.isEmpty() || vehicle.loadByAssetTagOrVin(easyVin) <= 0) {
            vehicle.loadById(PrefsStore.getInt2("VEHICLE_ID", -1));
        }

        inspection = new Inspection(database);
        long inspectionId = intent.getLongExtra("INSPECTION", -1L);
        if (inspectionId <= 0 || !inspection.loadInsp(inspectionId)) {
            inspection.create(staff.getId(), vehicle.getVehicleId());
        }

        setupToolbar(true, false);
        updateTitle(null, staff, vehicle);

        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(new TemplatePagerAdapter(getSupportFragmentManager()));
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        // The refuelling log has no repair tab.
        tabLayout.setVisibility(fuelMode ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // An open template sublist goes back to its type list first.
        TemplateListener listener = viewPager.getCurrentItem() == 0 ? templateListener : repairListener;
        boolean subListOpen = (listener instanceof AllTemplatesFragment && ((AllTemplatesFragment) listener).subListOpen)
                || (listener instanceof RepairTemplatesFragment && ((RepairTemplatesFragment) listener).subListOpen);
        if (subListOpen) {
            listener.onBackFromSubList();
        } else {
            super.onBackPressed();
        }
    }

    class TemplatePagerAdapter extends FragmentPagerAdapter {

        TemplatePagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return fuelMode ? 1 : 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? (fuelMode ? "REFUELING LOG" : "INSPECTIONS") : "REPAIRS";
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? new AllTemplatesFragment() : new RepairTemplatesFragment();
        }
    }
}
