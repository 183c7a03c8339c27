/*
 * Deletes report PDFs under transit-check/history in the public Downloads directory. runTask
 * builds that path and calls deleteFiles. deleteFiles removes the matching files in a directory,
 * then recurses into each subdirectory and tries to delete it once its contents are processed.
 */
package com.mivolix.android.transitcheck.tasks;

import android.os.Bundle;
import android.os.Environment;

import app.task.Task;
import app.util.Logger;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

public class PurgeReportsTask extends Task {

    private static final String TAG = PurgeReportsTask.class.getSimpleName();
    /**
     * Matches any name containing ".pdf" in any case, so both "Report.PDF" and "a.pdf.bak"
     * qualify.
     */
    private final FilenameFilter pdfFilter = (dir, name) -> name.toUpperCase(Locale.US).contains(".PDF");
    private final FilenameFilter directoryFilter = (current, name) -> new File(current, name).isDirectory();

    public PurgeReportsTask(Bundle bundle) {
        super(bundle, 25);
    }

    private void deleteFiles(File dir) {

        if (dir.isDirectory()) {
            Logger.logDebug(TAG, "Deleting Files In: " + dir.getName());

            File[] files = dir.listFiles(pdfFilter);
            File[] dirs = dir.listFiles(directoryFilter);


            for (File filename : files) {

                Logger.logDebug(TAG, "Deleting File: " + filename.getName());

                if (!filename.delete()) {
                    Logger.logInfo(TAG + " deleteLogs", "Unable to delete file: " + filename.getAbsolutePath());
                }

            }

            for (File dirname : dirs) {

                if (dirname.isDirectory()) {

                    deleteFiles(dirname);

                    // A subdirectory is removed only if the recursion left it empty. One that
                    // still holds non-PDF files fails to delete and is only logged. The top
                    // reports directory itself is never deleted.
                    if (!dirname.delete()) {
                        Logger.logInfo(TAG + " deleteLogs", "Unable to delete directory: " + dirname.getAbsolutePath());
                    }
                }
            }

        }
    }

    @Override
    public void runTask() {

        File reportsDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "/transit-check/history/");

        deleteFiles(reportsDir);
    }
}
