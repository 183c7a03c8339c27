/*
 * Refreshes inspection templates by fetching the template list and then, for each id, the full
 * template, which replaces any stored copy through TemplateStore. It also fetches the per-vehicle
 * alternate image items listed in VEHICLES_WITH_ALT_IMAGES. After the loop, stored templates whose
 * ids were not listed are deleted, and a TP_INSPECTION_TEMPLATES version row is written with the
 * list length. templateIds is filled during processTemplates and read by its cleanup pass in the
 * same call. Progress and completion go to the default EventBus, and the queued command is
 * reported with status 2 at the end.
 */
package com.mivolix.android.transitcheck.tasks;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.commands.CommandScheduler;
import com.mivolix.android.transitcheck.inspection.DbVersion;
import com.mivolix.android.transitcheck.inspection.TemplateAltImageStore;
import com.mivolix.android.transitcheck.inspection.TemplateStore;

import app.cache.delta.DeltaHelper;
import app.task.NetworkTask;
import app.util.DateUtils;
import app.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieve and store an array of inspection templates.
 */
public class TemplateUpdateTask extends NetworkTask
{

   private static final String TAG = TemplateUpdateTask.class.getSimpleName();
   /**
    * Ids seen in the list during this run. The cleanup pass keeps exactly these stored templates.
    */
   private final ArrayList<Integer> templateIds;
   private final Context context = AppReve.getInstance().getApplicationContext();

   public TemplateUpdateTask(Bundle bundle)
   {
      super(bundle, 15);
      templateIds = new ArrayList<>();
   }

   /**
    * Gets list of inspection templates
    *
    * @return JSON Array of inspection templates
    */
   private JSONArray fetchTemplateList()
   {
      String url = context.getString(R.string.URL_INSPECTION_TEMPLATE_LIST);

      JSONArray inspections = null;

      try
      {
         JSONObject json = fetchJson(store.getBaseUrl() + url);
         // A null response leaves the list null, so runNetworkTask skips both processing and the
         // version row.
         if (json != null)
            inspections = json.optJSONArray("TEMPLATES");
         else
            Logger.logWarning(TAG, "TaskUpdateTemplates received null response");

         // Posted after the fetch whether or not a list came back.
         EventBus.getDefault().post(new TemplateEvent("TEMPLATES_UPDATE_PROGRESS", "Loading Templates."));
      }
      catch (Exception e)
      {
         FirebaseCrashlytics.getInstance().recordException(e);
         Logger.logError(TAG, e.getMessage());
         EventBus.getDefault().post(new TemplateEvent("TEMPLATES_UPDATE_ERROR", e.getMessage()));
      }
      return inspections;
   }

   /**
    * Iterates through the given JSONArray of templates, fetching each and
    * repopulating the local database, then removes stored templates not in the list.
    *
    * @param list JSONArray of inspection templates to process
    */
   private void processTemplates(JSONArray list)
   {
      String baseUrl = store.getBaseUrl();
      String templateUrl = context.getString(R.string.URL_INSPECTION_TEMPLATE);

      for (int i = 0, len = list.length(); i < len; ++i)
      {
         try
         {
            JSONObject object = list.optJSONObject(i);
            Integer templateId = object.optInt("INSPECTION_TEMPLATE_ID", -1);
            JSONArray altImages = object.optJSONArray("VEHICLES_WITH_ALT_IMAGES");

            if (templateId < 0)
               continue;

            // Recorded before the detail fetch, so a failed or invalid detail response still keeps
            // the stored copy out of cleanup.
            templateIds.add(templateId);

            String url = baseUrl + templateUrl + templateId.toString();

            JSONObject json = fetchJson(url);

            if (json == null)
               continue;

            // A response without INSPECTION_FLAGS is treated as invalid, and any stored copy is
            // left untouched.
            if (!json.has("INSPECTION_FLAGS"))
            {
               Logger.logWarning(TAG, "TaskUpdateTemplates returned null json object");
               continue;
            }

            TemplateStore oldTemplate = new TemplateStore(database);

            // The old copy is deleted only if one loads. A failed delete is logged at info level
            // and the new copy is stored anyway.
            if (oldTemplate.loadTemplate(templateId))
            {
               if (!TemplateStore.deleteById(templateId))
                  Logger.logInfo(TAG, "Unable to delete template with id: " + templateId);
            }

            TemplateStore template = new TemplateStore(database);
            // Alternate images are fetched and the type 2 delta is removed only after the template
            // was stored.
            if (template.fromJson(json))
            {
               processAltImages(templateId, altImages);
               DeltaHelper.removeSuccessfulDelta(templateId, -1, 2);
            }
            else
            {
               Logger.logWarning(TAG, "Unable to store template with template: " + json + " id: " + templateId);
            }
         }
         catch (Exception e)
         {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logError(TAG, e.getMessage());
            EventBus.getDefault().post(new TemplateEvent("TEMPLATES_UPDATE_ERROR", "Error retrieving Staff: " + e.getMessage()));
         }
      }

      // Example: stored ids 10, 11 and 12 with a list of 10 and 12 leaves 11 in the map, so
      // template 11 is deleted.
      HashMap<Integer, TemplateStore> savedTemplates = TemplateStore.getAllHash(database);
      if (savedTemplates != null && !savedTemplates.isEmpty())
      {
         // Remove all the template ids found in this update
         for (Integer id : templateIds)
            savedTemplates.remove(id);

         // Remove whatever is left
         Set<Map.Entry<Integer, TemplateStore>> elements = savedTemplates.entrySet();
         for (Map.Entry<Integer, TemplateStore> element : elements)
         {
            if (!TemplateStore.deleteById(element.getKey()))
               Logger.logInfo(TAG, "Unable to clean up template with id: " + element.getKey());
         }
      }
   }

   /**
    * Iterate through the alternate images for a vehicle, getting the vehicle inspection items
    * of the alternate images; and store them
    *
    * @param templateId   Template to which the alternate images apply
    * @param altImageList JSONArray of vehicles that have alternate vehicle images exist with each one id.
    */
   private void processAltImages(Integer templateId, JSONArray altImageList)
   {
      String baseUrl = store.getBaseUrl();
      String templateUrl = context.getString(R.string.URL_INSPECTION_TEMPLATE);

      // A missing or empty vehicle list means there is nothing to fetch for this template.
      if (altImageList == null || altImageList.length() <= 0)
         return;

      try
      {
         for (int i = 0, len = altImageList.length(); i < len; ++i)
         {
            // A non-object entry throws JSONException, which ends the loop for this template and
            // leaves the later vehicles unprocessed.
            JSONObject obj = altImageList.getJSONObject(i);
            int vehicleInspectionId = obj.optInt("VEHICLE_ID", -1);
            if (vehicleInspectionId <= -1)
               continue;

            // Example: template 7 and vehicle 42 give the template URL followed by "7/42".
            String url = baseUrl + templateUrl + templateId.toString() + "/" +
                    vehicleInspectionId;

            JSONObject json = fetchJson(url);

            if (json == null || !json.has("INSPECTION_ITEMS"))
            {
               Logger.logWarning(TAG, "TaskUpdateTemplates processAltImages returned null or invalid json object");
               continue;
            }

            TemplateAltImageStore templateAltImageStore = new TemplateAltImageStore(database);

            // The type 5 delta is keyed by both the vehicle id and the template id.
            if (templateAltImageStore.fromJson(json, vehicleInspectionId))
               DeltaHelper.removeSuccessfulDelta(vehicleInspectionId, templateId, 5);
            else
               Logger.logWarning(TAG, "Unable to store alt images template");
         }
      }
      catch (JSONException e)
      {
         Logger.logWarning(TAG + " processAltImages", e.getMessage());
      }
   }

   /**
    * Start process to retrieve list of templates.
    */
   @Override
   public void runNetworkTask()
   {
      // fetchTemplateList posts this same event again, so listeners receive it twice per run.
      EventBus.getDefault().post(new TemplateEvent("TEMPLATES_UPDATE_PROGRESS", "Loading Templates."));

      // Get list of templates
      JSONArray templateList = fetchTemplateList();

      // If there is a list, process each
      if (templateList != null)
      {
         // An empty list still runs this call, which then deletes every stored template and writes
         // a version row with count 0.
         processTemplates(templateList);

         // Update db version
         DbVersion version = new DbVersion(database, "TP_INSPECTION_TEMPLATES",
                 DateUtils.now(), templateList.length());
         if (!version.storeRow())
            Logger.logError(TAG + " TaskUpdateAllVehicles", "Unable to update version");
      }

      EventBus.getDefault().post(new TemplateEvent("TEMPLATES_UPDATE_COMPLETE", "Loading Templates is complete."));

      // Status 2 is sent whether or not the list could be fetched.
      if (queueId != null && queueId > 0)
         CommandScheduler.failCommand(queueId, 2, "");
   }

   public class TemplateEvent
   {
      private final String message;

      TemplateEvent(String event, String message)
      {
         this.message = event;
      }

      public String getMessage()
      {
         return message;
      }
   }

}
