/*
 * Runs report-history housekeeping synchronously inside its constructor, then reports completion
 * to the callback. It deletes the reports that getReportsBefore returns for a cutoff
 * ONE_DAY_MILLIS ago, together with their PDFs. It then checks each report of the options' vehicle
 * against its file on disk. Finally it records a processed time in the Room database on a
 * background thread.
 */
package com.mivolix.android.transitcheck.activities.history;

import android.database.sqlite.SQLiteDatabase;

import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.InspectionHistoryReport;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.core.db.room.TimeProcessed;

import app.core.TransitCheckApplication;
import app.util.Logger;

import java.io.File;

class ReportHistoryMaintenance {

    private static final String TAG = "l";

    ReportHistoryMaintenance(HistoryManagerOptions options, MaintenanceCallback callback) {
        EventPublisher reporter = options.getStatusOptions();
        Vehicle maintenanceVehicle = options.getVehicle();
        SQLiteDatabase database = AppReve.getInstance2().getDatabase();

        // Posts 40 before any work and 41 after, through the options' EventPublisher.
        reporter.postMaintenance(40);

        long expireValue = System.currentTimeMillis() - InspectionHistoryReport.ONE_DAY_MILLIS;

        InspectionHistoryReport[] oldReports = InspectionHistoryReport.getReportsBefore(database, expireValue);
        if (oldReports != null) {
            for (InspectionHistoryReport oldReport : oldReports) {
                File file = new File(oldReport.getPath());
                if (file.exists()) {
                    if (!file.delete()) {
                        Logger.logInfo(TAG, "Unable to delete PDF during maintenance with potal id: " + oldReport.getPortalId());
                    }
                }
                // The row is cleared even if its PDF could not be deleted, so a failed delete
                // leaves an orphan file but no record.
                if (!InspectionHistoryReport.clearReportByPortalId(database, oldReport.getPortalId())) {
                    Logger.logInfo(TAG, "Unable to delete report during maintenance with portal id: " + oldReport.getPortalId());
                }
            }
        }

        InspectionHistoryReport[] vehicleReports = InspectionHistoryReport.getAllReportsForVehicle(database, maintenanceVehicle.getVehicleId());
        if (vehicleReports != null) {
            for (InspectionHistoryReport report : vehicleReports) {
                File reportPdf = new File(report.getPath());
                // A missing PDF, or one whose byte length differs from the stored size (say 0
                // bytes on disk against 52000 recorded), means the local copy is not usable.
                if (!reportPdf.exists() || reportPdf.length() != report.getFileSize()) {
                    // Only UPLOADING rows are reset, to NEW with size -1 and no URL, so the next
                    // sync's saveReportRecord sees a changed URL and size and refills them. Rows
                    // in other states stay as they are.
                    if (report.getFileState().equals(InspectionHistoryReport.FILE_STATE_UPLOADING)) {
                        report.setFileState(InspectionHistoryReport.FILE_STATE_NEW);
                        report.setFileSize(-1);
                        report.setFileUrl("");
                        if (!report.store()) {
                            Logger.logInfo(TAG, "Unable to update report during PDF verification maintenance with portal id: " + report.getPortalId());
                        }
                    }
                }
            }
        }

        // The insert runs on its own thread and is not awaited, so the callback below can fire
        // before the row is written.
        Runnable runnable = () -> {
            TimeProcessed event = new TimeProcessed();
            event.setType(1);
            event.setTime(System.currentTimeMillis());

            TransitCheckApplication.getInstance().getAppDatabase().timeProcessedDao().insert(event);
        };

        Thread thread = new Thread(runnable);
        thread.start();

        reporter.postMaintenance(41);
        callback.onMaintenanceDone();
    }

    public interface MaintenanceCallback {
        void onMaintenanceDone();
    }
}
