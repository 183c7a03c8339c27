/*
 * Static entry points for report history: starting a full sync for the last inspected vehicle,
 * recording a just-finished offline inspection, repointing that record once the portal assigns it
 * an id, and opening a report. Offline records are stored under a temporary key of
 * InspectionHistoryReport.PORTAL_ID_OFFSET plus the offline row id. storeOfflineReport writes that
 * key, and updateReportPath computes it again to replace it with the real portal id. openReport
 * picks the in-app offline report screen or an external PDF viewer from the record's file state.
 * storeOfflineReport, like the manager's constructor, first calls ensureReportRecord.
 */
package com.mivolix.android.transitcheck.activities.history;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.activities.ActivityOfflineInspectionReport;
import com.mivolix.android.transitcheck.inspection.Inspection;
import com.mivolix.android.transitcheck.inspection.InspectionHistoryReport;
import com.mivolix.android.transitcheck.inspection.ReportHistoryVehicleDao;
import com.mivolix.android.transitcheck.inspection.TemplateStore;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.core.ui.ToastHelper;
import com.mivolix.core.ui.e.OptionDialog;

import app.database.ConfigStore;
import app.database.Staff;
import app.util.DeviceInfo2;
import app.util.Logger;

import java.io.File;

public class ReportHistoryHelper {

    private static final String TAG = "k";
    /**
     * Captured once when the class is first loaded and shared by updateReportPath and
     * ensureReportRecord; storeOfflineReport fetches the database again instead.
     */
    private static final SQLiteDatabase database = AppReve.getInstance2().getDatabase();

    /**
     * Needs a stored last-inspected vehicle id and a loadable vehicle row. Otherwise, or when the
     * connection type is 0, it returns without syncing or reporting anything.
     */
    public static void syncReportHistory() {
        ConfigStore configStore = new ConfigStore();
        Integer lastId = configStore.getLastInspVehicle();
        if (lastId != null) {
            Vehicle lastVehicle = new Vehicle(AppReve.getInstance2().getDatabase());
            if (lastVehicle.loadById(lastId)) {
                if (DeviceInfo2.getConnectionType().intValue() != 0) {
                    try {
                        HistoryManagerOptions options = new HistoryManagerOptions(ReportHistoryManager.SyncMode.SYNC_ALL);
                        options.setupSyncAll(lastVehicle);
                        // Only construction failure is caught here; start2 posts its start event
                        // and hands off to a worker whose results arrive later through callbacks.
                        new ReportHistoryManager(options).start2();
                    } catch (ReportHistoryManager.ReportHistoryException exc) {
                        FirebaseCrashlytics.getInstance().recordException(exc);
                        Logger.logFatal(TAG + " ReportHistoryHelper", exc.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Writes a history row for an inspection finished on the device before any portal copy exists:
     * no URL, no path, size -1 and FILE_STATE_READY, which makes openReport show it through the
     * offline report screen.
     */
    public static void storeOfflineReport(Vehicle vehicle, Inspection inspection, Staff staff, final int updateType) {
        final String NO_FILE = "";
        final Long NO_SIZE = Long.valueOf(-1);
        SQLiteDatabase database;
        final int offsetPK = InspectionHistoryReport.PORTAL_ID_OFFSET;

        ensureReportRecord(vehicle.getVehicleId());

        database = AppReve.getInstance2().getDatabase();

        Integer vehicleId;
        Integer offlineId;
        String staffName;
        String startTime;
        String inspResult;
        Long fileSize;
        String fileUrl;
        String reportPath;
        String templateName;
        Integer reportState;
        Integer userId;

        // updateType 1, 2 and 3 become PASS, PASSWARN and FAIL; any other value, including 0 or a
        // negative one, is stored as N/A.
        switch (updateType) {
            case 1:
                inspResult = "PASS";
                break;
            case 2:
                inspResult = "PASSWARN";
                break;
            case 3:
                inspResult = "FAIL";
                break;
            default:
                inspResult = "N/A";
                break;
        }

        InspectionHistoryReport report = new InspectionHistoryReport(database);
        TemplateStore template = new TemplateStore(database);
        template.loadTemplate(inspection.getTemplateId());

        vehicleId = vehicle.getVehicleId();
        offlineId = inspection.getRowId().intValue();
        // Stored as "Last, First"; a null name part appears as the text null.
        staffName = staff.getLastName() + ", " + staff.getFirstName();
        startTime = inspection.getStartTimestamp().toString();
        fileUrl = NO_FILE;
        fileSize = NO_SIZE;
        reportPath = NO_FILE;
        templateName = template.getName();
        reportState = InspectionHistoryReport.FILE_STATE_READY;
        userId = staff.getId();

        // Offline reports are keyed by the offline id shifted by a fixed offset
        final Integer portalId = offsetPK + offlineId;

        report.setVehicleId(vehicleId);
        report.setFileUrl(fileUrl);
        // For example, offline row 7 is keyed PORTAL_ID_OFFSET + 7, and updateReportPath must
        // compute the same sum to find it again.
        report.setPortalId(portalId);
        // The raw offline id is kept as well because openReport passes it to
        // ActivityOfflineInspectionReport.
        report.setOfflineId(offlineId);
        report.setUser(staffName);
        report.setStartTs(startTime);
        report.setResult(inspResult);
        report.setFileSize(fileSize.intValue());
        report.setPath(reportPath);
        report.setTemplateName(templateName);
        report.setFileState(reportState);
        report.setUserId(userId);

        // A failed store is only logged; the caller gets no signal.
        if (report.store()) {
            Logger.logDebug(TAG + " ReportHistoryHelper", "New offline report history record stored");
        } else {
            Logger.logWarning(TAG + " ReportHistoryHelper", "Unable to store new report history record");
        }
    }

    /**
     * STORED and READY open the in-app report screen by offline id. UPLOADING opens the PDF at the
     * record's path in an external viewer. Any other state, such as NEW, does nothing, and a null
     * record shows an error toast.
     */
    static void openReport(Activity activity, InspectionHistoryReport reportHistory) {
        if (reportHistory != null) {
            if (reportHistory.getFileState().equals(InspectionHistoryReport.FILE_STATE_STORED)
                    || reportHistory.getFileState().equals(InspectionHistoryReport.FILE_STATE_READY)
            ) {
                Intent displayPdf = new Intent(activity, ActivityOfflineInspectionReport.class);
                displayPdf.putExtra("INSPECTION_ID", reportHistory.getOfflineId());
                activity.startActivity(displayPdf);
            } else if (reportHistory.getFileState().equals(InspectionHistoryReport.FILE_STATE_UPLOADING)) {
                try {

                    Context context = AppReve.getInstance2().getApplicationContext();
                    String authority = context.getPackageName() + ".provider";

                    File reportToOpen = new File(reportHistory.getPath());

                    Uri path;
                    if (Build.VERSION.SDK_INT < 24) {
                        path = Uri.fromFile(reportToOpen);
                    } else {
                        path = FileProvider.getUriForFile(context, authority, reportToOpen);
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The read grant lets the viewer open the content Uri; without it the viewer
                    // is refused access.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(path, "application/pdf");
                    activity.startActivity(intent);


                } catch (ActivityNotFoundException exc) {
                    Logger.logDebug(TAG, exc.getMessage());
                    // Shown when no installed app handles the application/pdf view intent.
                    OptionDialog optionDialog = new OptionDialog(null, activity, "APPLICATION NOT AVAILABLE", "Required application to open PDF is not available. Please contact your Supervisor.", -1);
                    optionDialog.setHasButtons(false);
                    optionDialog.show();
                }
            }
        } else {
            ToastHelper.showError("INVALID REPORT REQUESTED");
        }
    }

    /**
     * The last inspection id is kept as text and parsed as an integer, so a non-numeric value
     * throws NumberFormatException. If the lookup yields null, openReport shows its invalid-report
     * toast.
     */
    public static void openLastReport(Activity activity) {
        ConfigStore configStore = new ConfigStore();
        String lastInspId = configStore.getLastInsp();
        Integer lastVehicleId = configStore.getLastInspVehicle();
        if (lastInspId != null && !lastInspId.isEmpty() && lastVehicleId != null) {
            InspectionHistoryReport inspectionReport = InspectionHistoryReport.getReportByOfflineOrPortalId(AppReve.getInstance2().getDatabase(), lastVehicleId, Integer.valueOf(lastInspId));
            openReport(activity, inspectionReport);
        } else {
            ToastHelper.showError("NO PREVIOUS INSPECTION FOUND ON THIS DEVICE");
        }
    }

    /**
     * Called once the portal has accepted an offline inspection. It finds the row under
     * PORTAL_ID_OFFSET + offlineId, gives it the real portal id, points its path at the
     * ReportFiles location for that vehicle and portal id, clears the URL and sets
     * FILE_STATE_STORED.
     */
    public static void updateReportPath(Vehicle vehicle, Integer offlineId, Integer portalId) {
        final int offsetPk = InspectionHistoryReport.PORTAL_ID_OFFSET;
        InspectionHistoryReport reportHistory = InspectionHistoryReport.getReportByPortalId(database, (offsetPk + offlineId));
        if (reportHistory != null) {
            File reportFile = ReportFiles.getReportFile(String.valueOf(vehicle.getVehicleId()), String.valueOf(portalId));
            String path = reportFile.getPath();
            reportHistory.setPortalId(portalId);
            reportHistory.setPath(path);
            reportHistory.setFileState(InspectionHistoryReport.FILE_STATE_STORED);
            reportHistory.setFileUrl("");
            // The old offset key picks the row to update, because setPortalId above has already
            // replaced the id held in memory.
            if (reportHistory.update(offsetPk + offlineId)) {
                Logger.logDebug(TAG + " ReportHistoryHelper", "Offline report history record updated");
            } else {
                Logger.logWarning(TAG + " ReportHistoryHelper", "Unable to update report history record");
            }
        } else {
            Logger.logWarning(TAG + " ReportHistoryHelper", "Unable to locate report history for specified id");
        }
    }

    /**
     * Looks up the vehicle's sync status row; when none is found it constructs one with "-1" and
     * ReportHistoryVehicleDao.STATE_DEFAULT.
     */
    static void ensureReportRecord(Integer vehicleId) {
        SQLiteDatabase db = database;
        ReportHistoryVehicleDao reportHistoryVehicle = ReportHistoryVehicleDao.getVehicle(db, vehicleId);
        if (reportHistoryVehicle == null) {
            reportHistoryVehicle = new ReportHistoryVehicleDao(
                    db,
                    "-1",
                    vehicleId,
                    ReportHistoryVehicleDao.STATE_DEFAULT);
        }
    }
}
