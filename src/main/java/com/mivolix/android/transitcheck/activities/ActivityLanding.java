/*
 * Shows the result screen once an inspection is finished. onCreate loads the inspection with its
 * staff member and vehicle, stores an offline report and copies the result into settings.
 * populateLayout then inflates the result view, shows pass, warning or fail text and schedules the
 * follow-up tasks. The database, inspection, staffSession and vehicle fields are set in onCreate
 * and read by every later method, so populateLayout runs only after a successful load; otherwise
 * the activity finishes. Back and Done both leave through returnToStaffMenu.
 */
package com.mivolix.android.transitcheck.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.activities.history.ReportHistoryHelper;
import com.mivolix.android.transitcheck.activities.history.OfflineReportStorer;
import com.mivolix.android.transitcheck.inspection.Inspection;
import com.mivolix.android.transitcheck.inspection.InspectionItem;
import com.mivolix.android.transitcheck.inspection.TemplateFlags;
import com.mivolix.android.transitcheck.inspection.TemplateStore;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.services.OnClearFromRecentService;
import com.mivolix.android.transitcheck.services.TaskFactory;

import app.database.ObdRecord;
import app.database.Staff;
import app.scheduler.TaskScheduler;
import app.task.Task;
import app.util.Logger;
import app.util.LogoLoader;
import app.util.PrefsStore;

import java.io.File;
import java.util.Locale;

/**
 * titleText, headerText, settings and the logo, title and toolbar helpers used below are
 * inherited, not declared here.
 */
public class ActivityLanding extends BaseTestActivity {

    private static final String LOG_TAG = "ActivityLanding";

    /**
     * Comes from the "INSPECTION" extra, which defaults to -1; only values above 0 are loaded.
     */
    private Long inspectionId;
    private SQLiteDatabase database=null;
    private Inspection inspection=null;
    private Staff staffSession=null;
    private Vehicle vehicle=null;
    private TextView doneMessage=null;
    /**
     * Set by showInspectionResult, then read by populateLayout and again inside sendGpsCommands to
     * suppress GPS commands for a result of 3.
     */
    private Integer inspectionResult=null;

    /**
     * The item result is looked up by the given id, but the OBD row is loaded by the loaded
     * inspection's row id, so inspection must be non-null. Example: the items give 1 and the MIL
     * flag is set, so the method returns 3.
     */
    private int loadInspectionResult(Long id)
    {
        ObdRecord data = new ObdRecord(database);
        data.loadRow(inspection.getRowId());
        int result = InspectionItem.getInspectionResult(id);
        // a commanded MIL overrides the item results
        if(data.getMilCommandedOn())
            result=3;
        return result;
    }

    /**
     * A result of 1 gives the passed text and icon, 2 gives the warning text, and anything else,
     * including the MIL-forced 3, gives the failed text. The tasks are scheduled on every call, so
     * each orientation change that repopulates the layout schedules them again.
     */
    private int showInspectionResult(Long id)
    {
        int result = loadInspectionResult(id);

        String resultStr;
        titleText.setText(this.getString(R.string.insp_result));
        switch(result)
        {
            case 1:
                headerText.setText(this.getString(R.string.insp_result));
                loadLogoResource(R.drawable.ic_insp_passed);
                resultStr = ""+"Inspection Passed\nDrive Safely!".toUpperCase(Locale.US);

                break;
            case 2:
                headerText.setText(this.getString(R.string.insp_result));
                resultStr = ""+"Inspection Passed With Warnings\nView report for details\n\nDrive Safely!".toUpperCase(Locale.US);

                break;
            default:
                headerText.setText(this.getString(R.string.insp_result));
                resultStr = ""+"Inspection Failed\nView report for details".toUpperCase(Locale.US);

        }
        // Task 99 carries the inspection row id and START_REASON 5 and runs at once.
        Bundle data2 = new Bundle();
        data2.putLong("_id", inspection.getRowId());
        data2.putInt("START_REASON", 5);
        TaskScheduler scheduler=AppReve.getInstance2().getScheduler();
        Task task= TaskFactory.createTask(99,data2);
        scheduler.scheduleImmediate(task, TaskScheduler.ScheduleMode.TRANSIT_CHECK);

        Bundle task_data = new Bundle();
        task_data.putLong("INSPECTION_ID", inspection.getRowId());
        // Task 24 is keyed by INSPECTION_ID and is delayed by 20 in the scheduler's own delay
        // unit.
        Task chk_drain = TaskFactory.createTask(24, task_data);
        AppReve.getInstance2().getScheduler().scheduleDelayed(chk_drain, 20L, TaskScheduler.ScheduleMode.TRANSIT_CHECK);

        doneMessage.setText(resultStr);

        return result;
    }

    /**
     * With no preloaded-login marker in prefs, opens the staff menu for the same user with
     * CLEAR_TOP and finishes this screen 1000 ms later. Otherwise it clears the marker and sends
     * the FINISH broadcast instead of starting the menu.
     */
    private void returnToStaffMenu()
    {
        String easy = PrefsStore.getString2("SYNCROMATICS", "");
        if(easy.isEmpty())
        {
            // Handler() binds to the calling thread's looper, which is the UI thread here, so
            // finish() runs there.
            final Handler handler = new Handler();
            Intent intent1 = new Intent(this, ActivityStaffMenu.class);
            intent1.putExtra("USER", staffSession.getId());
            intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent1);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1000);
        }
        else{
            PrefsStore.remove2("SYNCROMATICS");
            Intent finish = new Intent("com.mivolix.android.transitcheck.FINISH");
            sendBroadcast(finish);
        }
    }

    @SuppressLint("SetTextI18n")
    private void populateLayout()
    {
        bindViews();
        try{
            LayoutInflater li = getLayoutInflater();
            ScrollView sv = findViewById(R.id.rl_item);
            // Clearing the scroll view first means a repeated call replaces the landing layout
            // instead of stacking a second copy.
            sv.removeAllViews();
            li.inflate(R.layout.ll_layout_landing_dos, sv);
        }
        catch(Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(LOG_TAG, ex.getMessage());
        }

        doneMessage = findViewById(R.id.tvDoneMsg);
        Button view_rpt = findViewById(R.id.bViewReport);
        view_rpt.setOnClickListener((View v)->{onViewReportClick(v);});

        // The result is computed before the GPS decision because sendGpsCommands depends on
        // inspectionResult.
        inspectionResult=showInspectionResult(inspectionId);
        if(inspectionResult!=3) sendGpsCommands();

        File primary = LogoLoader.getLogoFile("secondary_logo.png");
        // When loadLogo reports failure for the secondary logo file, the bundled app icon is shown
        // instead.
        if(!loadLogo(primary.getAbsolutePath()))
        {
            loadLogoResource(R.drawable.ic_transitcheck_logo_icon);
        }

        updateTitle(inspection, staffSession,vehicle);

        TemplateStore template=new TemplateStore(database);
        template.loadTemplate(inspection.getTemplateId());
        // The header shows the upper-cased name of the inspection's template.
        setHeaderText(template.getName().toUpperCase(Locale.US));

        LinearLayout test = findViewById(R.id.ll_tv_test_location);
        test.setVisibility(View.GONE);
        setToolbarState(false, false);
    }

    private void onViewReportClick(View view) {
        ReportHistoryHelper.openLastReport(this);
    }

    /**
     * STARTGPSSTORE wins over STOPGPSALL. Example: with STARTGPSSTORE and result 1, START_REASON 2
     * is sent. With STARTGPSSTORE and result 3, or with neither flag, the bundle stays empty and
     * no task is scheduled. With only STOPGPSALL, START_REASON 4 is sent.
     */
    private void sendGpsCommands()
    {
        String log = "";
        Bundle data = new Bundle();
        if(TemplateFlags.hasFlag(database,inspection.getTemplateId(), "STARTGPSSTORE" )) {
            if(inspectionResult!=3) {
                data.putInt("START_REASON", 2);
                log = "Telling Chuck to store GPS";
                Logger.logDebugDetail(LOG_TAG, log, null);
            }
        }
        else if(TemplateFlags.hasFlag(database,inspection.getTemplateId(), "STOPGPSALL" ))
        {
            data.putInt("START_REASON",4);
            log = "Telling Chuck to stop all GPS";
            Logger.logDebugDetail(LOG_TAG, log, null);
        }
        if(!data.isEmpty())
        {
            TaskScheduler scheduler=AppReve.getInstance2().getScheduler();
            Task task= TaskFactory.createTask(99,data);
            scheduler.scheduleImmediate(task, TaskScheduler.ScheduleMode.TRANSIT_CHECK);
        }
    }

    @Override
    public void onBackPressed() {
        returnToStaffMenu();
    }
    public void onClickDoneButton(View view){
        returnToStaffMenu();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
            case Configuration.ORIENTATION_PORTRAIT:

                setContentView(R.layout.activity_base_test);
                populateLayout();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database= AppReve.getInstance2().getDatabase();

        Intent caller = getIntent();
        // A missing extra gives -1, which skips loading and leads straight to finish().
        inspectionId = caller.getLongExtra("INSPECTION", -1L);
        if (inspectionId > 0) {
            staffSession = new Staff(database);
            vehicle = new Vehicle(database);

            inspection = new Inspection(database);
            if (inspection.loadInsp(inspectionId)) {
                staffSession.loadById(inspection.getUserId());
                vehicle.loadById(inspection.getVehicleId());

                // The VIN is kept in prefs for screens opened after this one.
                PrefsStore.putString2("VIN", vehicle.getVin());

                Integer result = loadInspectionResult(inspectionId);
                // Failures while storing reports are only logged, so the settings below are still
                // written.
                try {
                    ReportHistoryHelper.storeOfflineReport(vehicle, inspection, staffSession, result);
                    OfflineReportStorer.storeOfflineReport(inspectionId);
                } catch (Exception ex) {
                    Logger.logFatal(LOG_TAG, ex.getMessage());
                }
                settings.setInspectionResult(result);
                // The row id is narrowed to int for settings.
                settings.setInspectionId(inspection.getRowId().intValue());
                settings.setVehicleId(vehicle.getVehicleId());
                settings.setInspectionType(inspection.getInspectionType());
            } else {
                Logger.logWarning(LOG_TAG, "Unable to load inspection in activity landing");
                inspection = null;
            }
        }
        // The reader service is stopped whether or not the inspection loaded.
        if (inspection != null) populateLayout(); else finish();
        stopService(new Intent(getBaseContext(), OnClearFromRecentService.class));
    }
}
