/*
 * Derives where a report PDF lives on external storage, in a history folder split by vehicle id
 * and named by portal id, and checks or deletes such files. Both lookups build the same path, so a
 * path saved from getReportFile matches what hasReportFile tests.
 */
package com.mivolix.android.transitcheck.activities.history;

import app.core.TransitCheckApplication;

import java.io.File;

class ReportFiles {

    static boolean hasReportFile(String vehicleId, String portalId) {

        String path = vehicleId + "/" + portalId + ".pdf";
        File reportsDirectory = new File(TransitCheckApplication.getInstance().getExternalFilesDir(null), "/" + "history" + "/");
        File fileReport = new File(reportsDirectory, path);
        File file = new File(fileReport.getPath());

        // A zero-length file counts as missing.
        return file.exists() && file.length() > 0;
    }

    static File getReportFile(String vehicleId, String portalId) {

        String path = vehicleId + "/" + portalId + ".pdf";
        File reportsDirectory = new File(TransitCheckApplication.getInstance().getExternalFilesDir(null), "/" + "history" + "/");
        return new File(reportsDirectory, path);
    }

    static boolean deleteFile(File file) {
        return file.delete();
    }
}
