package com.mivolix.android.transitcheck.inspection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.Logger;

/**
 * Used for storing locally what reports are stored in the offline tables
 */

public class ReportHistoryOfflineDao {
    private static final String logTag = "i";
    private final SQLiteDatabase database;
    private Integer reportId;
    private String reportData;

    /**
     * The defaults -1 and "" mean storeRow writes nothing until a positive report id is set.
     */
    public ReportHistoryOfflineDao (SQLiteDatabase db){
        this.database = db;
        this.reportId = -1;
        this.reportData = "";
    }

    /**
     * Clears the whole table
     * @param db sqllite db
     * @return success flag
     */
    public static boolean clearAll(SQLiteDatabase db){
        boolean result = false;
        try{
            // A count of 0 from an empty table still counts as success. Only a caught exception
            // gives false.
            int i = db.delete("insp_history_offline",null,null);
            if(i>=0)
                result = true;
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(logTag + " RHRO clearAll", e.getMessage());
        }

        return result;
    }

    /**
     * Clears one offline report by reportId
     * @param db sqlite db
     * @param id id of offline report to remove
     * @return true = row(s) were deleted
     */
    public static boolean clearOfflineReportById(SQLiteDatabase db, Integer id){
        boolean result = false;
        try {
            // Returns true even when no row matched, because a count of 0 still passes the >=0
            // check. A null id throws inside the try, is logged, and yields false.
            int i = db.delete("insp_history_offline", "offline_inspection_id=" + id.toString(), null);
            if(i>=0)
                result = true;
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(logTag + " RHRO clearOfflineReportById", e.getMessage());
        }

        return result;
    }

    /**
     * Get one offline report base on reportId
     * @param database sqlite db
     * @param reportId  offline report id
     * @return returns the DAO object for offline report
     */
    public static ReportHistoryOfflineDao getOfflineReport(SQLiteDatabase database, Integer reportId) {
        ReportHistoryOfflineDao report = null;
        // A null reportId throws NullPointerException here, outside the try, so it reaches the
        // caller.
        String query = "select offline_inspection_id as offline_report_id, offline_report as offline_report FROM insp_history_offline where offline_inspection_id="+reportId.toString();
        Cursor cursor = null;
        // Returns null when the database is closed or read-only, or when no row matches.
        if (database.isOpen() && !database.isReadOnly()) {
            try {
                cursor = database.rawQuery(query, null);
                if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    report = new ReportHistoryOfflineDao(database);
                    report.setReportData(cursor.getString(cursor.getColumnIndex("offline_report")));
                    report.setReportId(cursor.getInt(cursor.getColumnIndex("offline_report_id")));
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(logTag + " RHRO getOfflineReport", e.getMessage());
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        return report;
    }

    /**
     * Checks if offline report is stored in the table
     * @param database sqlite db
     * @param reportId offline report id
     * @return true = report stored
     */
    public static boolean isOfflineReportStored(SQLiteDatabase database, Integer reportId){
        String query = "select offline_inspection_id as offline_report_id from insp_history_offline where offline_inspection_id="+reportId.toString();
        boolean result = false;
        Cursor cursor = null;
        if(database.isOpen() && !database.isReadOnly()){
            try{
                cursor = database.rawQuery(query,null);
                if(cursor != null && !cursor.isClosed() && cursor.getCount() > 0){
                    cursor.moveToFirst();
                    int reportIdValue = cursor.getInt(cursor.getColumnIndex("offline_report_id"));
                    // The Integer is unboxed for a numeric comparison. This repeats the
                    // where-clause match as a check on the returned id.
                    if(reportIdValue == reportId)
                        result = true;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(logTag + " RHRO isOfflineReportStored", e.getMessage());
            } finally {
                if(cursor!=null)
                    cursor.close();
            }
        }

        return result;
    }

    public String getReportData() {
        return reportData;
    }

    public void setReportData(String reportData) {
        this.reportData = reportData;
    }

    public void setReportId(Integer reportId) {
        this.reportId = reportId;
    }

    /**
     * Store the data. If the insert fails, update the existing row with the same key instead
     * @return succes flag
     */
    public Boolean storeRow(){
        Boolean result = false;

        if(database != null && database.isOpen() && !database.isReadOnly()){
            try{
                ContentValues cv = new ContentValues();
                // Only positive ids are written. A null, zero or negative id stores nothing and
                // returns false.
                if(reportId != null && reportId > 0) {
                    cv.put("offline_inspection_id", reportId);
                    cv.put("offline_report", reportData);
                    // insert returns -1 when the row cannot be added, for example when the key is
                    // already present. The row is then updated instead, and this counts as success
                    // only if the update changed at least one row.
                    if (database.insert("insp_history_offline", null, cv) == -1) {
                        if(database.update("insp_history_offline", cv, "offline_inspection_id="+reportId,null) > 0){
                            result = true;
                        }
                    } else {
                        result = true;
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(logTag + " RHRO storeRow", e.getMessage());
            }
        }else {
            // With no usable database, nothing is written and false is returned, so callers
            // can tell this apart from a real store.
            result = false;
        }
        // Logged for every outcome, including the no-database case.
        Logger.logStoreResult(logTag + " RHRO storeRow", result, reportId);

        return result;
    }
}
