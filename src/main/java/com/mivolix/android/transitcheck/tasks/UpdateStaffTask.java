/*
 * Resynchronises the local staff table with the portal's full staff list. runNetworkTask fetches
 * the STAFF array, and processStaff hands each valid entry to DeltaHelper.storeStaff and deletes
 * local staff absent from staffIds. It then schedules task 31, the number UpdateAgreementsTask
 * passes to its base constructor. A STAFF version row records the entry count, and a command queue
 * id, if present, is reported back through CommandScheduler.
 */
package com.mivolix.android.transitcheck.tasks;

import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.commands.CommandScheduler;
import com.mivolix.android.transitcheck.inspection.DbVersion;
import com.mivolix.android.transitcheck.services.TaskFactory;
import com.mivolix.android.transitcheck.support.DeltaHelper;

import app.database.Staff;
import app.scheduler.TaskScheduler;
import app.task.NetworkTask;
import app.util.DateUtils;
import app.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateStaffTask extends NetworkTask {
    private static final String TAG = UpdateStaffTask.class.getSimpleName();
    /**
     * Passed to DeltaHelper.storeStaff with each entry and afterwards read as the set of ids to
     * keep.
     */
    private final ArrayList<Integer> staffIds = new ArrayList<>();

    public UpdateStaffTask(Bundle bnd) {
        super(bnd, 30);
    }

    private JSONArray fetchStaff() {
        JSONArray staff = null;
        String allStaffPath = AppReve.getInstance2().getApplicationContext().getString(R.string.URL_ALLSTAFFINFO);

        try {
            String allstaffUrl = store.getBaseUrl() + allStaffPath;
            JSONObject json = this.fetchJson(allstaffUrl);
            if (json == null) {
                Logger.logWarning(TAG + " TaskUpdateAllStaff", "null json object returned for TaskUpdateAllStaff");
                return null;
            }
            staff = json.optJSONArray("STAFF");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TaskUpdateAllStaff", e.getMessage());
        }

        return staff;
    }

    private void processStaff(JSONArray staff) {
        for(int i = 0; i < staff.length(); i++) {
            try {
                JSONObject staffObj = staff.optJSONObject(i);
                // A null array slot makes has throw, and the catch logs it before the next index.
                // Entries without STAFF_FLAGS are logged and not stored.
                Integer id = staffObj.optInt("STAFF_ID", -1);
                if (staffObj.has("STAFF_FLAGS")) {
                    DeltaHelper.storeStaff(id, staffObj, staffIds);
                } else {
                    Logger.logWarning(TAG, "TaskUpdateAllStaff invalid staff json");
                }
            } catch(Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG + " TaskUpdateAllStaff", e.getMessage());
            }
        }

        // Prunes by difference. With local staff 1, 2 and 3 and staffIds holding 1 and 3, only 2
        // is left in the map and is then deleted. An empty local table skips pruning.
        HashMap<Integer, Staff> all = Staff.getAllMap(database);
        if (all != null && !all.isEmpty()) {
            for(Integer id : this.staffIds) {
                all.remove(id);
            }

            for(Map.Entry<Integer, Staff> entry : all.entrySet())
                DeltaHelper.deleteStaff(entry.getKey());
        }

        // Runs only from processStaff, so the agreements task is scheduled only when the staff
        // fetch succeeded.
        AppReve.getInstance2().getAppSession().schedule(TaskFactory.createTask(31, new Bundle()), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
    }

    @Override
    public void runNetworkTask() {
        EventBus.getDefault().post(new StaffStatusEvent("STAFF_UPDATE_PROGRESS", "Loading All Staff from portal."));

        JSONArray allstaff = this.fetchStaff();
        // Stays empty when the fetch succeeds; it is the message sent with the queue id below.
        String errMsg = "";
        if (allstaff != null) {
            this.processStaff(allstaff);

            // remove completed updates
            app.cache.delta.DeltaHelper.deleteSuccessfulDeltas(1);

            // The version row stores the current time and the number of entries received, counted
            // before any were skipped.
            DbVersion staffVersion = new DbVersion(database, "STAFF", DateUtils.now(), allstaff.length());
            if (!staffVersion.storeRow())
                Logger.logFatal(TAG + " TaskUpdateAllStaff", "Unable to update version");

            EventBus.getDefault().post(new StaffStatusEvent("STAFF_UPDATE_COMPLETE", "Loading All Staff is complete."));
        } else {
            EventBus.getDefault().post(new StaffStatusEvent("STAFF_UPDATE_ERROR", "Loading All Staff is complete with error."));
            errMsg = "Unable to retrieve staff json";
        }

        // Notify the portal this command has been processed.
        if (queueId != null && queueId > 0)
            CommandScheduler.failCommand(queueId, 2, errMsg);
    }

    public class StaffStatusEvent {
        private final String status;

        StaffStatusEvent(String status, String msg) {
            this.status = status;
        }
        public String getStatus() {
            return status;
        }
    }
}
