/*
 * Reads a download request from the task bundle, writes the URL's content to the given file path
 * through the inherited downloadFile, and reports the outcome to CommandScheduler under queueId2.
 * The returned byte count is checked against the expected SIZE, and a negative SIZE turns the
 * check off.
 */
package com.mivolix.android.transitcheck.tasks;

import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.commands.CommandScheduler;

import app.task.NetworkTask;
import app.util.Logger;

import java.io.File;

/**
 * Downloads file located at URL to provided File
 */
public class FileDownloadTask extends NetworkTask
{

   private static final String TAG = FileDownloadTask.class.getSimpleName();
   private String url = null;
   private String filePath = null;
   private Long queueId2 = null;
   private Long size = null;

   public FileDownloadTask(Bundle bundle)
   {
      super(bundle, 22);

      // Missing keys fall back to -1 or an empty string, which the run method reads as no queue
      // entry, no size check, or nothing to download.
      if (bundle != null)
      {
         queueId2 = bundle.getLong("queue_id", -1);
         url = bundle.getString("URL", "");
         filePath = bundle.getString("FILE", "");
         size = bundle.getLong("SIZE", -1);
      }
   }

   @Override
   public void runNetworkTask()
   {
      try
      {
         // An empty URL or path ends the run with only a warning, and no status is sent to the
         // scheduler in that case.
         if (url.isEmpty())
         {
            Logger.logWarning(TAG, "Unable to get file; URL not provided.");
            return;
         }

         if (filePath.isEmpty())
         {
            Logger.logWarning(TAG, "Unable to get file; store location not provided.");
            return;
         }

         File storeFile = new File(filePath);
         Long fileSize = downloadFile(url, storeFile);

         // Example: with SIZE 1024, writing 1024 bytes reports status 2 and writing 1000 bytes
         // reports status 3; with SIZE -1 any count reports status 2.
         if (size < 0 || fileSize.equals(size))
         {
            if (queueId2 > 0)
               CommandScheduler.failCommand(queueId2, 2, "");
         }
         else
         {
            Logger.logWarning(TAG, "Failed to download: " + filePath);
            if (queueId2 > 0)
               CommandScheduler.failCommand(queueId2, 3, "Failed to download APK");
         }

      }
      catch (Exception e)
      {
         FirebaseCrashlytics.getInstance().recordException(e);
         Logger.logError(TAG, "Error getting file: " + e.getMessage());
         if (queueId2 > 0)
            CommandScheduler.failCommand(queueId2, 3, "Failed to download APK");
      }
   }

}
