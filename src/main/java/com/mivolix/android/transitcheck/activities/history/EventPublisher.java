/*
 * Builds status events for the history screens and posts them on the default EventBus. Each post
 * method tags a new StatusEvent with one of the type strings and the caller's event number. It
 * fills in only the counts or mode the caller passed as non-null, then posts the event at once. A
 * reader tells events apart by getType and finds any field that was never set to be null.
 */
package com.mivolix.android.transitcheck.activities.history;

import org.greenrobot.eventbus.EventBus;

public class EventPublisher {
    /**
     * Type tags copied into StatusEvent.type; getType returns exactly these strings, including the
     * space in the report history tag.
     */
    private final String TYPE_REPORT = "REPORT";
    private final String TYPE_REPORT_HISTORY = "REPORT HISTORY";
    private final String TYPE_MAINTENANCE = "MAINTENANCE";
    private final String TYPE_SYNC = "SYNC";
    private final String TYPE_MANAGER = "MANAGER";

    EventPublisher() {
    }

    /**
     * A null primary or secondary leaves that count null in the event rather than zero, so a
     * reader can tell a missing count from 0.
     */
    void postReport(int event, Integer primary, Integer secondary) {
        StatusEvent statusEvent = new StatusEvent(TYPE_REPORT, event);

        if (primary != null) statusEvent.setPrimaryCount(primary);
        if (secondary != null) statusEvent.setSecondaryCount(secondary);

        EventBus.getDefault().post(statusEvent);
    }

    /**
     * The Long count is narrowed with intValue, so a value outside the int range wraps; for
     * example, 2147483648 arrives as -2147483648.
     */
    void postReportHistory(int event, Long count) {
        StatusEvent statusEvent = new StatusEvent(TYPE_REPORT_HISTORY, event);

        if (count != null) statusEvent.setPrimaryCount(count.intValue());

        EventBus.getDefault().post(statusEvent);
    }

    void postSync(int event, Integer count) {
        StatusEvent statusEvent = new StatusEvent(TYPE_SYNC, event);

        if (count != null) statusEvent.setSyncCount(count);

        EventBus.getDefault().post(statusEvent);
    }

    void postMaintenance(int event) {
        StatusEvent statusEvent = new StatusEvent(TYPE_MAINTENANCE, event);
        EventBus.getDefault().post(statusEvent);
    }

    /**
     * A null mode leaves the event's filter null.
     */
    void postManager(int event, ReportHistoryManager.SyncMode mode) {
        StatusEvent statusEvent = new StatusEvent(TYPE_MANAGER, event);

        if(mode != null) statusEvent.setFilter(mode);

        EventBus.getDefault().post(statusEvent);
    }

    /**
     * A non-static inner class, so each event keeps a reference to the publisher that built it.
     * type and requestId are fixed at construction, and the package-private setters mean only code
     * in this package fills the other fields.
     */
    public class StatusEvent {
        private final String type;
        private final Integer requestId;

        private Integer primaryCount;
        private Integer secondaryCount;
        private Integer syncCount;
        private ReportHistoryManager.SyncMode filter;

        StatusEvent(String type, Integer requestId) {
            this.requestId = requestId;
            this.type = type;
        }

        public ReportHistoryManager.SyncMode getFilter() {
            return filter;
        }

        public Integer getSyncCount() {
            return syncCount;
        }

        public Integer getSecondaryCount() {
            return secondaryCount;
        }

        public Integer getPrimaryCount() {
            return primaryCount;
        }

        public String getType() {
            return type;
        }

        public Integer getRequestId() { return requestId; }

        void setFilter(ReportHistoryManager.SyncMode filter) {
            this.filter = filter;
        }

        void setSyncCount(Integer syncCount) {
            this.syncCount = syncCount;
        }

        void setSecondaryCount(Integer secondaryCount) {
            this.secondaryCount = secondaryCount;
        }

        void setPrimaryCount(Integer primaryCount) {
            this.primaryCount = primaryCount;
        }
    }
}
