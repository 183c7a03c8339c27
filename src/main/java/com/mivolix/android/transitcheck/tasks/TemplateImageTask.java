/*
 * Downloads the template images handed over by the image list task as ImageInfo entries under
 * "TEMPLATE_IMAGES" and records each accepted file as a TemplateImage row. ensureTemplateFile sets
 * the shared templateFile field that the download then writes to, so it must run for each image
 * before its download. Each image is handled in its own try block, so one failure does not stop
 * the others.
 */
package com.mivolix.android.transitcheck.tasks;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.TemplateImage;
import com.mivolix.android.transitcheck.support.ImageManager.ImageInfo;
import com.mivolix.android.transitcheck.support.TemplatePictureFile;

import app.database.ConfigStore;
import app.cache.delta.DeltaHelper;
import app.task.NetworkTask;
import app.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Retrieves template images
 */
public class TemplateImageTask extends NetworkTask
{

   private static final String TAG = TemplateImageTask.class.getSimpleName();
   private final ArrayList<ImageInfo> templates;
   private final Context context = AppReve.getInstance().getApplicationContext();
   /**
    * The target file for the image being processed, replaced on every pass of the loop.
    */
   private File templateFile;

   public TemplateImageTask(Bundle bundle)
   {
      super(bundle, 34);
      templates = bundle.getParcelableArrayList("TEMPLATE_IMAGES");
   }

   /**
    * Returns true when the file already exists or has just been created empty, and false when
    * creation fails or throws IOException.
    */
   private boolean ensureTemplateFile(String filename)
   {
      // Get/create the shell where the image will be stored; fail if not exists
      templateFile = new TemplatePictureFile(filename).pictureFile();
      if (!templateFile.exists())
      {
         try
         {
            if (!templateFile.createNewFile())
            {
               Logger.logWarning(TAG, "Unable to create new file for template image");
               return false;
            }
         }
         catch (IOException e)
         {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logError(TAG + " createFile", e.getMessage());
            return false;
         }
      }
      return true;
   }

   @Override
   public void runNetworkTask()
   {
      if (templates == null || templates.size() <= 0)
         return;

      ConfigStore store = new ConfigStore();

      // Make sure the template image directory exists
      File templateDirectory = TemplatePictureFile.templateDirectory();
      // mkdirs also creates missing parent folders, and if it fails the whole run is abandoned
      // before any download.
      if (!templateDirectory.exists())
      {
         if (!templateDirectory.mkdirs())
         {
            Logger.logError(TAG, "Unable to create directory to store template images");
            return;
         }
      }

      for (ImageInfo info : templates)
      {
         try
         {
            Long portalId = info.getPortalId();
            String filename = info.getPath();

            // Entries with a portal id of -1 or less, an empty filename or no usable target file
            // are skipped.
            if (portalId <= -1 || filename.isEmpty() || !ensureTemplateFile(filename))
               continue;

            long imageCode = downloadFile(
                    store.getBaseUrl() + context.getString(R.string.URL_GETIMAGE) + portalId,
                    templateFile);

            // On a mismatch the file is deleted and the image skipped, and the warning below is
            // logged only when the delete fails.
            if (imageCode != info.getImageId())
            {
               Logger.logDebug(TAG, "Retrieved image bytes do not match");
               if (!templateFile.exists() || templateFile.delete())
                  continue;
               Logger.logWarning(TAG, "Unable to delete shell file");
            }
            else
            {
               TemplateImage storeImage = new TemplateImage(
                       AppReve.getInstance().getDatabase(), portalId, templateFile.getAbsolutePath());

               // A positive id shows the row was stored, and only then is the type 3 delta for
               // this portal id cleared.
               if (storeImage.getId() > 0)
                  DeltaHelper.removeSuccessfulDelta(portalId.intValue(), -1, 3);
               else
                  Logger.logWarning(TAG, "Unable to store template image into db");
            }
         }
         catch (Exception e)
         {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logError(TAG, e.getMessage());
         }
      }
   }
}
