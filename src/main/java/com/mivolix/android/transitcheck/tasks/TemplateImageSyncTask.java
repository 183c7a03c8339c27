/*
 * Reconciles the locally stored template images with the server. Each file in the template
 * directory that has a TemplateImage record is reported with its ID and byte size, and files
 * without a record are deleted. The server's reply then decides which images to delete and which
 * to fetch. Deletions happen in place, downloads go to a separately scheduled task, and a
 * TimeProcessed row records when the comparison ran. Nothing is sent, and no time is recorded,
 * when no local file has a matching record.
 */
package com.mivolix.android.transitcheck.tasks;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.TemplateImage;
import com.mivolix.android.transitcheck.services.TaskFactory;
import com.mivolix.android.transitcheck.support.ImageManager;
import com.mivolix.android.transitcheck.support.TemplatePictureFile;
import com.mivolix.core.db.room.TimeProcessed;

import app.core.TransitCheckApplication;
import app.database.ConfigStore;
import app.scheduler.TaskScheduler;
import app.task.NetworkTask;
import app.task.Task;
import app.util.Logger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * postJson, used below to call the server, is called without a qualifier here, so it comes from
 * NetworkTask.
 */
public class TemplateImageSyncTask extends NetworkTask
{
    private final static String TAG28 = TemplateImageSyncTask.class.getSimpleName();
    private final Context context;

    public TemplateImageSyncTask(Bundle taskData)
    {
        super(taskData, 33);
        this.context = (AppReve.getInstance().getApplicationContext());
    }

    /**
     * Widens the int ID to long for ImageInfo; here the third argument receives IMAGE_FILENAME
     * from the server, not a local path.
     */
    private @NonNull ImageManager.ImageInfo createImageRecord(int imageId, long fileSize, String path)
    {
        return new ImageManager.ImageInfo((long) imageId, fileSize, path);
    }

    @Override
    public void runNetworkTask()
    {
        TemplateImage materialImage;

        try
        {
            File imageDirectory = TemplatePictureFile.templateDirectory();

            if(!imageDirectory.exists())
            {
                // If the directory cannot be created the sync stops without contacting the server.
                if(!imageDirectory.mkdirs())
                {
                    Logger.logFatal(TAG28, "Unable to create directory to store template images");
                    return;
                }
            }

            // listFiles returns null when the path cannot be listed as a directory, and then
            // nothing further happens.
            File[] files = imageDirectory.listFiles();
            if(files != null)
            {
                // This is the request we will build
                JSONObject request = new JSONObject();

                JSONArray array = new JSONArray();

                // Check each image
                for(File file : files)
                {
                    // A file counts as known only if a TemplateImage record matches its exact
                    // path; files with no record are deleted and left out of the request.
                    TemplateImage templateImage = TemplateImage.getByPath(file.getPath());
                    if(templateImage != null)
                    {
                        JSONObject imageInfo = new JSONObject();
                        imageInfo.put("IMAGE_ID", templateImage.getImageId());
                        imageInfo.put("IMAGE_BYTES", file.length());
                        array.put(imageInfo);
                    }
                    else
                    {
                        if(!file.delete()) Logger.logWarning(TAG28, "Unable to delete orphaned image");
                    }
                }

                ArrayList<ImageManager.ImageInfo> imagesToDownload = new ArrayList<>();
                ArrayList<Integer> imagesToDelete = new ArrayList<>();

                // Make sure we have at least one image
                if(array.length() > 0)
                {
                    request.put("IMAGES", array);

                    String url = context.getString(R.string.URL_IMAGEDELTA);
                    // The body is an IMAGES array of IMAGE_ID and IMAGE_BYTES pairs; a null
                    // response skips the comparison, but the deletion, scheduling and timestamp
                    // steps below still run, the first two doing nothing with empty lists.
                    JSONObject response = postJson(new ConfigStore().getBaseUrl() + url, request.toString());
                    if(response != null)
                    {
                        JSONArray imageDeltaData = response.optJSONArray("IMAGES");
                        if(imageDeltaData != null)
                        {
                            for(int i = 0; i < imageDeltaData.length(); i++)
                            {
                                // getJSONObject throws if an entry is not an object, which aborts
                                // the whole sync through the outer catch before any deletion or
                                // scheduling.
                                JSONObject materialData = imageDeltaData.getJSONObject(i);
                                int imageId = materialData.optInt("IMAGE_ID", -1);
                                // -999 is the default for a missing size, so an entry is used only
                                // with a positive ID, a size above -999 and a non-empty file name.
                                long fileSize = materialData.optLong("IMAGE_BYTES_PORTAL", -999);
                                String nameTimeStamp = materialData.optString("IMAGE_FILENAME", "");
                                if(imageId > 0 && fileSize > -999 && !nameTimeStamp.isEmpty())
                                {
                                    // A file size of -1 marks the image for deletion
                                    if(fileSize == -1)
                                    {
                                        imagesToDelete.add(imageId);
                                    }
                                    else
                                    {
                                        // Check to see if we have that image -- if we don't add it
                                        materialImage = TemplateImage.getByImageId((long) imageId);
                                        if(materialImage != null)
                                        {
                                            File file = new File(materialImage.getPath());

                                            //We already have the file. If the size or name is different then download the new one
                                            if(file.exists())
                                            {
                                                // Example: the server reports ID 12 with 4096 bytes
                                                // and file name t12_b; a local file t12_a.png of
                                                // 4096 bytes fails the substring name check, so ID
                                                // 12 is queued for deletion and for download.
                                                if(fileSize != file.length() || !materialImage.getPath().contains(nameTimeStamp))
                                                {
                                                    //Size or name is different so replace it.
                                                    imagesToDelete.add(imageId);
                                                    imagesToDownload.add(createImageRecord(imageId, fileSize, nameTimeStamp));
                                                }
                                            }
                                            else
                                            {
                                                //The file is missing locally, so put it in the list to get.
                                                imagesToDownload.add(createImageRecord(imageId, fileSize, nameTimeStamp));
                                            }
                                        }
                                        else
                                        {
                                            // If we do not have this image, add it to the list of
                                            // images to download.
                                            imagesToDownload.add(createImageRecord(imageId, fileSize, nameTimeStamp));
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if(imagesToDelete.size() > 0)
                    {
                        // Deletion goes by image ID through ImageManager and finishes before the
                        // download task is scheduled, so a replaced image is removed before its
                        // new copy is queued.
                        for(Integer i : imagesToDelete) ImageManager.deleteImage((long) i.intValue());
                    }

                    // Check to see if there are any images we need to download
                    if(imagesToDownload.size() > 0)
                    {
                        Bundle taskData = new Bundle();
                        // putParcelableArrayList only accepts a list of Parcelable items, so
                        // ImageInfo must stay Parcelable for this bundle to compile.
                        taskData.putParcelableArrayList("TEMPLATE_IMAGES", imagesToDownload);

                        // Schedule the image download task
                        TaskScheduler appSession = AppReve.getInstance().getAppSession();
                        Task imageTask = TaskFactory.createTask(34, taskData);
                        appSession.scheduleImmediate(imageTask, TaskScheduler.ScheduleMode.TRANSIT_CHECK);
                    }

                    TimeProcessed timeProcessed = new TimeProcessed();
                    // Type 6 with the current time is stored only when at least one local image
                    // was reported, whether or not the server replied.
                    timeProcessed.setType(6);
                    timeProcessed.setTime(System.currentTimeMillis());
                    TransitCheckApplication.getInstance().getAppDatabase().getTimeProcessedDao().insert(timeProcessed);

                }
            }
        }
        catch (Exception ex)
        {
            // Any exception ends the task after logging and reporting; deletions already made are
            // not undone.
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG28, ex.getMessage());
        }
    }
}
