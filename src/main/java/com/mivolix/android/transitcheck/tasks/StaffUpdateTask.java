/*
 * Refreshes locally stored staff by fetching the staff list, then fetching each member's record by
 * STAFF_ID and passing it to the support DeltaHelper. Afterwards it deletes every stored staff
 * member whose id is not in staffIds. A bundled filter map limits the run to filters whose values
 * name a staff table, and with no map every run updates. Progress, errors and completion are
 * posted on the default EventBus, and the queued command, if any, is reported with status 2 at the
 * end whatever the outcome.
 */
package com.mivolix.android.transitcheck.tasks;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.commands.CommandScheduler;

import app.database.Staff;
import app.cache.delta.DeltaHelper;
import app.task.NetworkTask;
import app.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Retrieves an array of Staff; each in the array is fetched individually.
 * If a type filter is provided, the update only runs when the filter names a staff table.
 */
public class StaffUpdateTask extends NetworkTask
{

   private static final String TAG = StaffUpdateTask.class.getSimpleName();
   /**
    * Ids of stored members to keep: those whose fetch gave nothing, lacked RESULTS or threw, plus
    * any that applyStaffDelta adds, since it receives this list.
    */
   private final ArrayList<Integer> staffIds;
   private HashMap<String, String> filterMap = null;

   public StaffUpdateTask(Bundle bundle)
   {
      super(bundle, 14);

      if (bundle != null)
         filterMap = (HashMap<String, String>) bundle.getSerializable("MAP");

      staffIds = new ArrayList<>();
   }

   /**
    * Gets list of Staff members
    * @return JSON Array of Staff
    */
   private JSONArray fetchStaffList()
   {
      Context context = AppReve.getInstance().getApplicationContext();

      String url = context.getString(R.string.URL_STAFFLIST);

      JSONArray staffList = null;

      try
      {
         // A null response gives a null list, but the progress event is still posted.
         JSONObject json = fetchJson(store.getBaseUrl() + url);
         if (json != null)
            staffList = json.optJSONArray("STAFF");

         EventBus.getDefault().post(new StaffEvent("STAFF_UPDATE_PROGRESS", "Loading Staff Members."));
      }
      catch (Exception e)
      {
         FirebaseCrashlytics.getInstance().recordException(e);
         Logger.logError(TAG, e.getMessage());
         EventBus.getDefault().post(new StaffEvent("STAFF_UPDATE_ERROR", e.getMessage()));
      }
      return staffList;
   }

   private void processStaff(JSONArray staffList)
   {
      Context context = AppReve.getInstance().getApplicationContext();
      String baseUrl = store.getBaseUrl();
      String staffInfoUrl = context.getString(R.string.URL_STAFFINFO);

      if (staffList == null || staffList.length() <= 0)
         return;

      for (int i = 0, len = staffList.length(); i < len; ++i)
      {
         int id = -1;
         try
         {
            // A missing list entry throws inside the try and is logged, and because id is still -1
            // nothing is kept for it.
            id = staffList.optJSONObject(i).optInt("STAFF_ID", -1);

            if (id < 0)
               continue;

            // Get the staff member's individual info
            String url = baseUrl + staffInfoUrl + id;

            JSONObject staffInfo = fetchJson(url);

            // Adding the id keeps the stored record of a member whose info could not be fetched
            // safe from the deletion pass below.
            if (staffInfo == null)
            {
               staffIds.add(id);
               continue;
            }

            if (!staffInfo.has("RESULTS"))
            {
               Logger.logWarning(TAG, "TaskUpdateStaff Null json object returned for url: " + url);
               staffIds.add(id);
               continue;
            }

            // When the delta is applied, the type 1 delta for this id is removed.
            if (com.mivolix.android.transitcheck.support.DeltaHelper.applyStaffDelta(id, staffInfo, staffIds))
               DeltaHelper.removeSuccessfulDelta(id, -1, 1);

         }
         catch (Exception e)
         {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logError(TAG, e.getMessage());
            EventBus.getDefault().post(new StaffEvent("STAFF_UPDATE_ERROR", "Error retrieving Staff: " + e.getMessage()));
            // The guard skips entries that failed before an id was read.
            if (id >= 0)
               staffIds.add(id);
         }
      }

      // Remove any Staff that was not in the update
      HashMap<Integer, Staff> savedStaff = Staff.getAllMap(database);
      if (savedStaff != null && !savedStaff.isEmpty())
      {
         // Remove all the staff ids found in this update
         for (Integer id : staffIds)
            savedStaff.remove(id);

         // Remove whatever is left
         Set<Map.Entry<Integer, Staff>> elements = savedStaff.entrySet();
         for (Map.Entry<Integer, Staff> element : elements)
            com.mivolix.android.transitcheck.support.DeltaHelper.deleteStaff(element.getKey());
      }
   }

   /**
    * Start the update of all Staff members
    */
   @Override
   public void runNetworkTask()
   {
      // Update when this is a general update or the filter names a staff table
      if (filterMap == null ||
              filterMap.containsValue("STAFF") ||
              filterMap.containsValue("STAFF_ROLES") ||
              filterMap.containsValue("STAFF_FLAGS") ||
              filterMap.containsValue("STAFF_MENU_ITEMS") ||
              filterMap.containsValue("STAFF_AGREEMENTS"))
      {
         // Get list of all Staff
         JSONArray staffList = fetchStaffList();

         // If there is a list, process each
         if (staffList != null && staffList.length() > 0)
         {
            processStaff(staffList);
         }
      }

      // Completion is posted even when the filter skipped the update.
      EventBus.getDefault().post(new StaffEvent("STAFF_UPDATE_COMPLETE", "Loading Staff is complete."));

      if (queueId != null && queueId > 0)
         CommandScheduler.failCommand(queueId, 2, "");
   }

   class StaffEvent
   {
      StaffEvent(String eventName, String message)
      {
      }
   }

}
