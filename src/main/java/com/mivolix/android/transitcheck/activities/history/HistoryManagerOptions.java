/*
 * Holds the settings for one report-history sync in the SyncMode fixed at construction. Only the
 * setup method that matches that mode passes. It checks the vehicle, and for an individual sync
 * also the report, stores them and sets the sync scope. A mode mismatch or a failed check throws
 * ReportHistoryException. Until a setup succeeds, vehicle, report and syncType stay null. Other
 * classes in the package read the results through the package-private getters.
 */
package com.mivolix.android.transitcheck.activities.history;

import com.mivolix.android.transitcheck.inspection.InspectionHistoryReport;
import com.mivolix.android.transitcheck.inspection.Vehicle;

public class HistoryManagerOptions {


    /**
     * Put at the start of each exception message built here.
     */
    private static final String TAG = "n";
    private final ReportHistoryManager.SyncMode mode;
    /**
     * Created once per options object and handed out unchanged by getStatusOptions.
     */
    private final EventPublisher statusOptions;
    private ReportSyncer.SyncScope syncType;
    private Vehicle vehicle;
    private InspectionHistoryReport reportHistory;


    public HistoryManagerOptions(ReportHistoryManager.SyncMode mode) {
        this.mode = mode;
        this.statusOptions = new EventPublisher();
    }

    /**
     * Compares by reference, which is enough for enum constants. Every setup method calls this
     * first, so a wrong mode stores nothing.
     */
    private void checkMode(ReportHistoryManager.SyncMode mode) throws ReportHistoryManager.ReportHistoryException {
        if(this.mode != mode)
            throw new ReportHistoryManager.ReportHistoryException(TAG +" Invalid mode provided to set up requested history manager options");
    }

    /**
     * Rejects null and any negative portal ID or file state; zero passes. On success it also
     * stores the report, so it is more than a check.
     */
    private void checkReportHistory(InspectionHistoryReport reportHistory) throws ReportHistoryManager.ReportHistoryException {
        if(reportHistory == null)
            throw new ReportHistoryManager.ReportHistoryException(TAG + " Invalid report history parameter provided");

        if(reportHistory.getPortalId() < 0 || reportHistory.getFileState() < 0)
            throw new ReportHistoryManager.ReportHistoryException(TAG + " Invalid report history provided");


        this.reportHistory = reportHistory;
    }

    /**
     * A null vehicle and a negative ID fail with the same message; ID 0 is accepted. The vehicle
     * is stored on success.
     */
    private void checkVehicle(Vehicle vehicle) throws ReportHistoryManager.ReportHistoryException {
        if(vehicle == null)
            throw new ReportHistoryManager.ReportHistoryException(TAG + " Invalid vehicle parameter provided");
        if(vehicle.getVehicleId() < 0)
            throw new ReportHistoryManager.ReportHistoryException(TAG + " Invalid vehicle parameter provided");

        this.vehicle = vehicle;
    }

    ReportHistoryManager.SyncMode getMode() {
        return mode;
    }

    InspectionHistoryReport getReportHistory() {
        return reportHistory;
    }

    EventPublisher getStatusOptions(){
        return statusOptions;
    }

    ReportSyncer.SyncScope getSyncType() {
        return syncType;
    }

    Vehicle getVehicle() {
        return vehicle;
    }

    /**
     * Sets the report directly without the checks in checkReportHistory.
     */
    void setReportHistory(InspectionHistoryReport reportHistory) {
        this.reportHistory = reportHistory;
    }



    /**
     * Stores only the vehicle; syncType stays as it was, which is null on a fresh instance.
     */
    public void setupMaintenance(Vehicle vehicle) throws ReportHistoryManager.ReportHistoryException {
        checkMode(ReportHistoryManager.SyncMode.MAINTENANCE);
        checkVehicle(vehicle);
    }

    public void setupSyncAll(Vehicle vehicle) throws ReportHistoryManager.ReportHistoryException {
        checkMode(ReportHistoryManager.SyncMode.SYNC_ALL);
        checkVehicle(vehicle);
        syncType = ReportSyncer.SyncScope.ALL;
    }

    /**
     * The vehicle is checked and stored before the report, so a report that fails its check leaves
     * the vehicle set and syncType unchanged.
     */
    public void setupSyncIndividual(Vehicle vehicle, InspectionHistoryReport reportHistory) throws ReportHistoryManager.ReportHistoryException {
        checkMode(ReportHistoryManager.SyncMode.SYNC_INDIVIDUAL);
        checkVehicle(vehicle);
        checkReportHistory(reportHistory);

        syncType = ReportSyncer.SyncScope.INDIVIDUAL;
    }


}
