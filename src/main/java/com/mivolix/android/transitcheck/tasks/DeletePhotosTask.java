/*
 * Deletes media in the public DCIM/Camera folder whose names encode a time strictly inside one
 * inspection's start–end window. The inspection id comes from the bundle key INSPECTION_ID and the
 * inspection is loaded from the database. Each file name is reduced to its digits and parsed with
 * DateUtils.parseDefault before the comparison. Any exception is recorded to Crashlytics and
 * logged.
 */
package com.mivolix.android.transitcheck.tasks;

import android.os.Bundle;
import android.os.Environment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.inspection.Inspection;

import app.task.Task;
import app.util.DateUtils;
import app.util.Logger;

import java.io.File;

public class DeletePhotosTask extends Task {
    private static final String TAG = DeletePhotosTask.class.getSimpleName();
    private final Long inspectionId;

    public DeletePhotosTask(Bundle data) {
        super(data, 24);
        this.inspectionId = data.getLong("INSPECTION_ID");
    }

    @Override
    public void runTask() {

        if (this.inspectionId == null) {
            Logger.logInfo(TAG, "Invalid inspection id provided");
            return;
        }
        try {
            Inspection inspection = new Inspection(database);
            // Nothing is deleted when the inspection cannot be loaded.
            if (!inspection.loadInsp(inspectionId)) {
                return;
            }

            long start = inspection.getStartTimestamp();
            long end = inspection.getEndTimestamp();

            File pictureDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            String dirAbsolutePath = pictureDirectory.getAbsolutePath();
            File cameraDirectory = new File(dirAbsolutePath, "Camera");

            dirAbsolutePath = cameraDirectory.getAbsolutePath();
            String[] listOfFiles = cameraDirectory.list();

            // list returns null when the folder is missing or unreadable. In that case, and for an
            // empty folder, the task ends.
            if (listOfFiles == null || listOfFiles.length <= 0)
                return;

            // Let's go check for any pictures that were taken in between the start end end of this inspection.
            for (String filename : listOfFiles) {

                // Strips the IMG prefix, underscores and a .jpg, .png or .mp4 extension, so
                // IMG_123.jpg becomes 123. A name with any other leftover character, such as
                // another extension, fails the digits-only match and is skipped.
                String cleanString = filename.replace("IMG", "");
                cleanString = cleanString.replace("_", "");
                cleanString = cleanString.replace(".jpg", "");
                cleanString = cleanString.replace(".png", "");
                cleanString = cleanString.replace(".mp4", "");
                boolean isOurs = cleanString.matches("[0-9]+");

                if (isOurs) {

                    Long pictureTS = DateUtils.parseDefault(cleanString);
                    // Both bounds are exclusive, so a file whose parsed time equals start or end
                    // is kept.
                    boolean timeStampCompatible = ((pictureTS > start) && (pictureTS < end));

                    if (!timeStampCompatible) {
                        continue;
                    }

                    File currentFile = new File(dirAbsolutePath, filename);
                    if (!currentFile.delete()) {
                        Logger.logInfo(TAG, "Unable to delete picture from DCIM/Camera directory");
                    } else {
                        Logger.logDebug(TAG, "DCIM/Camera Picture successfully deleted");
                    }
                }
            }
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
        }
    }
}
