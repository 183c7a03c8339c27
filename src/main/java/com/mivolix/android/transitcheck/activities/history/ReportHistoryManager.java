/*
 * Coordinates one report-history run for the vehicle in its options and chooses the workers from
 * the SyncMode. start2 posts 30. SYNC_ALL and SYNC_INDIVIDUAL then construct ReportHistorySync,
 * whose result arrives in onSyncResult; result 1 starts a ReportSyncer that reports back through
 * onSyncFinished. MAINTENANCE constructs ReportHistoryMaintenance, which calls onMaintenanceDone.
 * Outcomes are posted as 31 or 32 together with the mode.
 */
package com.mivolix.android.transitcheck.activities.history;

import app.util.Logger;

public class ReportHistoryManager implements ReportHistorySync.SyncCallback, ReportSyncer.SyncCallback, ReportHistoryMaintenance.MaintenanceCallback {

    public enum SyncMode {
        SYNC_ALL,
        SYNC_INDIVIDUAL,
        MAINTENANCE
    }

    private HistoryManagerOptions options;
    private SyncMode syncMode;
    private static final String TAG = "m";
    private EventPublisher reporter;

    /**
     * Null options throw. Otherwise the options' vehicle must be non-null, since its id is read
     * for ensureReportRecord.
     */
    public ReportHistoryManager(HistoryManagerOptions options) throws ReportHistoryException {
        if (options != null) {
            this.options = options;
            reporter = this.options.getStatusOptions();
            syncMode = this.options.getMode();

            ReportHistoryHelper.ensureReportRecord(options.getVehicle().getVehicleId());
        } else {
            throw new ReportHistoryException("Invalid report history manager options provided.");
        }
    }

    @Override
    public void onSyncResult(int result) {
        // In MAINTENANCE mode a result of 1 starts nothing, and results other than 0 or 1 are
        // ignored.
        if (result == 1) {
            switch (syncMode) {
                case SYNC_ALL:
                case SYNC_INDIVIDUAL:
                    new ReportSyncer(options, this);
                    break;
            }
        } else if (result == 0) {
            Logger.logInfo(TAG, "Got an error retrieving report history from portal");
            reporter.postManager(32, syncMode);
        }
    }

    @Override
    public void onSyncFinished(int result) {
        switch (result) {
            case 1:
                reporter.postManager(31, syncMode);
                break;
            case 0:
                reporter.postManager(32, syncMode);
                break;
        }
    }

    @Override
    public void onMaintenanceDone() {
        // Every mode posts 31 here.
        switch (syncMode) {
            case SYNC_ALL:
            case SYNC_INDIVIDUAL:
            case MAINTENANCE:
                reporter.postManager(31, syncMode);
                break;
        }
    }

    public void start2() {
        reporter.postManager(30, syncMode);
        switch (syncMode) {
            case SYNC_ALL:
            case SYNC_INDIVIDUAL:
                new ReportHistorySync(options, this);
                break;
            case MAINTENANCE:
                new ReportHistoryMaintenance(options, this);
                break;
        }
    }

    /**
     * Keeps its own message field because the super constructor is given none, so getMessage must
     * return it.
     */
    public static class ReportHistoryException extends Exception {
        private final String message;

        ReportHistoryException(String msg) {
            message = msg;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }
}
