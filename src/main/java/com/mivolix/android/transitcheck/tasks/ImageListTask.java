/*
 * Fetches the server's template image list and keeps only the entries whose local file is missing
 * or stale. Those entries go, as parcelable ImageInfo objects under "TEMPLATE_IMAGES", to a
 * follow-up task of type 34 that is scheduled at once. When at least one image needs fetching, the
 * run first writes a TP_IMAGES version row, inserts a TimeProcessed row of type 3 and clears
 * successful deltas of type 3. The queued command, if any, is reported with status 2 at the end
 * whether or not the fetch worked.
 */
package com.mivolix.android.transitcheck.tasks;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.commands.CommandScheduler;
import com.mivolix.android.transitcheck.inspection.DbVersion;
import com.mivolix.android.transitcheck.inspection.TemplateImage;
import com.mivolix.android.transitcheck.services.TaskFactory;
import com.mivolix.android.transitcheck.support.ImageManager.ImageInfo;
import com.mivolix.core.db.room.TimeProcessed;

import app.core.TransitCheckApplication;
import app.database.ConfigStore;
import app.cache.delta.DeltaHelper;
import app.scheduler.TaskScheduler;
import app.task.NetworkTask;
import app.util.DateUtils;
import app.util.Logger;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Retrieves ids and names associated with template images
 */
public class ImageListTask extends NetworkTask
{

   private static final String TAG = ImageListTask.class.getSimpleName();
   private final Context context = AppReve.getInstance().getApplicationContext();
   /**
    * Created only when the response has a non-empty IMAGES array, and addImage relies on that
    * having happened.
    */
   private ArrayList<ImageInfo> images;

   public ImageListTask(Bundle bundle)
   {
      super(bundle, 27);
   }

   @Override
   public void runNetworkTask()
   {
      String url = context.getString(R.string.URL_IMAGELIST);

      try
      {
         JSONObject json = fetchJson(new ConfigStore().getBaseUrl() + url);
         if (json != null)
         {
            JSONArray jsonImages = json.optJSONArray("IMAGES");

            if (jsonImages != null && jsonImages.length() > 0)
            {
               images = new ArrayList<>();
               for (int i = 0, len = jsonImages.length(); i < len; ++i)
               {
                  JSONObject image = jsonImages.optJSONObject(i);
                  if (image != null)
                  {
                     String filename = image.optString("IMAGE_FILENAME", "");
                     long imageCode = image.optLong("IMAGE_ID", -1L);
                     // This byte count is used as the expected file length in the staleness check
                     // below and is passed on as the ImageInfo's second value.
                     long portalId = image.optLong("IMAGE_URL_TABLET_BYTES", -1L);

                     // Entries with an empty filename or a non-positive id or byte count are
                     // skipped with a warning.
                     if (filename.isEmpty() || imageCode <= 0 || portalId <= 0)
                     {
                        Logger.logWarning(TAG, "Invalid image information provided");
                     }
                     else
                     {
                        TemplateImage storedImage = TemplateImage.getByImageId(imageCode);
                        if (storedImage != null)
                        {
                           File imageFile = new File(storedImage.getPath());
                           // A stored image is kept, and not queued again, only when its file
                           // exists, has exactly the listed length and its path contains the
                           // listed filename. Example: a stored file of 2048 bytes listed as 4096
                           // has its row deleted and is re-added.
                           if (!imageFile.exists() || imageFile.length() != portalId ||
                                   !storedImage.getPath().contains(filename))
                           {
                              // Image file does not exist or does not match current stored data
                              storedImage.delete();
                           }
                           else
                              continue;
                        }
                        addImage(imageCode, portalId, filename);
                     }

                  }
               }

               // When every listed image is already current, nothing is recorded and no download
               // task is scheduled.
               if (images.size() > 0)
               {
                  // The version count is the full listed length, including entries that were
                  // skipped or already current.
                  DbVersion version = new DbVersion(
                          database,
                          "TP_IMAGES",
                          DateUtils.now(),
                          jsonImages.length());
                  if (!version.storeRow())
                     Logger.logError(TAG + " TaskGetAllImages", "Unable to update version");

                  TimeProcessed row = new TimeProcessed();
                  row.setType(3);
                  row.setTime(System.currentTimeMillis());
                  TransitCheckApplication.getInstance().getAppDatabase().timeProcessedDao().insert(row);

                  DeltaHelper.deleteSuccessfulDeltas(3);

                  Bundle bundle = new Bundle();
                  bundle.putParcelableArrayList("TEMPLATE_IMAGES", images);
                  TaskScheduler scheduler = AppReve.getInstance().getTaskScheduler();
                  scheduler.scheduleImmediate(
                          TaskFactory.createTask(34, bundle), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
               }
            }
         }
         else
            Logger.logWarning(TAG, " TaskGetAllImages returned null json object");
      }
      catch (Exception e)
      {
         FirebaseCrashlytics.getInstance().recordException(e);
         Logger.logError(TAG, e.getMessage());
      }

      // Runs after the try block, so the command is closed even when the fetch threw.
      if (queueId != null && queueId > 0)
         CommandScheduler.failCommand(queueId, 2, "");
   }

   private void addImage(long id, long portalId, String filename)
   {
      ImageInfo info = new ImageInfo(id, portalId, filename);
      images.add(info);
   }

}
