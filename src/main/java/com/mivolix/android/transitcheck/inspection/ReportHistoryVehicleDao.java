/*
 * Keeps one row per vehicle in the insp_history_veh table, holding a last-update timestamp string,
 * the vehicle id and a history state. The four-argument constructor writes its values at once
 * through insertRow. The one-argument constructor starts at vehicle id and state -1 and timestamp
 * "-1", and is filled by getVehicle or by the setters before storeRow. storeRow inserts and falls
 * back to an update keyed on vehicle_id. The static helpers delete, look up or test rows by
 * vehicle id.
 */
package com.mivolix.android.transitcheck.inspection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.Logger;

/**
 * Stores the inspection history state and last update timestamp for a vehicle.
 */
public class ReportHistoryVehicleDao {
    private static final String logTag = "j";
    public static final Integer STATE_DEFAULT = 0;
    public static final Integer STATE_ACTIVE = 1;
    public static final Integer STATE_DONE = 2;
    private SQLiteDatabase database = null;
    private String lastUpdateTs;
    /**
     * reportsState is written to the insp_history_state column and holds -1 until it is set.
     */
    private Integer vehicleId, reportsState;

    public ReportHistoryVehicleDao(SQLiteDatabase db){
        this.database = db;
        this.vehicleId = this.reportsState = -1;
        this.lastUpdateTs = "-1";
    }

    public ReportHistoryVehicleDao(SQLiteDatabase db, String updateTS, Integer vId, Integer reportState){
        this.database = db;
        this.lastUpdateTs = updateTS;
        this.vehicleId = vId;
        this.reportsState = reportState;
        // The row is inserted during construction, and the constructor gives no sign whether that
        // insert worked; only a warning or fatal log records a failure.
        insertRow();
    }

    // this will add an entry in the history table
    private void insertRow(){
        // A null, closed or read-only database skips the insert without any log.
        if(database != null && database.isOpen() && !database.isReadOnly()){
            try {
                ContentValues cv = new ContentValues();
                cv.put("last_update_ts", lastUpdateTs);
                cv.put("vehicle_id", vehicleId);
                cv.put("insp_history_state", reportsState);

                long insert = database.insert("insp_history_veh", null, cv);
                // insert returns -1 when SQLite rejects the row. This path only logs a warning and
                // does not fall back to an update the way storeRow does.
                if(insert < 0){
                    Logger.logWarning(logTag + " addItem", "Could not add item " + vehicleId.toString());
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(logTag + " addItem",e.getMessage());
            }
        }
    }

    /**
     * Clears all table entries
     * @param db SQLiteDatabase
     * @return the success flag of delete operation
     */
    public static boolean clearAll(SQLiteDatabase db){
        boolean result = false;
        try{
            int i = db.delete("insp_history_veh", null,null);
            if(i>=0)
                result = true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(logTag + " clearAll",e.getMessage());
        }

        return result;
    }

    public static boolean clearVehicleById(SQLiteDatabase db, Integer vehicleId){
        boolean result = false;
        try{
            // vehicleId.toString() runs inside the try, so a null id throws, is caught and gives
            // false.
            int i = db.delete("insp_history_veh", "vehicle_id=" + vehicleId.toString(), null);
            if(i>=0)
                result = true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(logTag + " clearVehicleById",e.getMessage());
        }

        return result;
    }

    /**
     * Get one item from the table by vehicle id
     * @param database SQLiteDatabase to run the query on
     * @param vehicleId the vehicle id
     * @return the DAO object build from the query DB result
     */
    public static ReportHistoryVehicleDao getVehicle(SQLiteDatabase database, Integer vehicleId){
        ReportHistoryVehicleDao report = null;
        // Here vehicleId.toString() runs outside the try, so a null id throws to the caller. For
        // example, 12 gives a query ending in where vehicle_id=12.
        String query ="select vehicle_id as vehicle_id, insp_history_state as reports_state, last_update_ts as update_ts from insp_history_veh where vehicle_id="+vehicleId.toString();
        Cursor cursor = null;
        if (database.isOpen() && !database.isReadOnly()) {
            try {
                cursor = database.rawQuery(query, null);
                // Only the first row is copied. With no match, report stays null, and a closed or
                // read-only database also returns null.
                if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                    report = new ReportHistoryVehicleDao(database);
                    cursor.moveToFirst();
                    report.setLastUpdateTs(cursor.getString(cursor.getColumnIndex("update_ts")));
                    report.setReportsState(cursor.getInt(cursor.getColumnIndex("reports_state")));
                    report.setVehicleId(cursor.getInt(cursor.getColumnIndex("vehicle_id")));
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(logTag + " getVehicle", e.getMessage());
                e.printStackTrace();
            } finally {
                if(cursor != null){
                    cursor.close();
                }
            }
        }

        return report;
    }

    /**
     * Checks for an DB entry for certain vehicle ID
     * @param database SQLiteDatabase to run the query on
     * @param vehicleId the vehicle id
     * @return true = vehicle stored
     */
    public static boolean isVehicleStored(SQLiteDatabase database, Integer vehicleId){
        String query ="select vehicle_id as id from insp_history_veh where vehicle_id="+vehicleId.toString();
        Cursor cursor = null;
        boolean result = false;
        if (database.isOpen() && !database.isReadOnly()) {
            try {
                cursor = database.rawQuery(query, null);
                if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    // The Integer vehicleId is unboxed for this comparison, so values are compared
                    // rather than references; a row with id 12 matches a request for 12.
                    if(id == vehicleId)
                        result = true;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(logTag + " isVehicleStored", e.getMessage());
            } finally {
                if(cursor != null){
                    cursor.close();
                }
            }
        }

        return result;
    }

    public synchronized String getLastUpdateTs() {
        return lastUpdateTs;
    }

    public void setLastUpdateTs(String lastUpdateTs) {
        this.lastUpdateTs = lastUpdateTs;
    }

    public void setReportsState(Integer reportsState) {
        this.reportsState = reportsState;
    }

    public void setVehicleId(Integer vehicleId) {
        this.vehicleId = vehicleId;
    }

    /**
     * Store the data. If the insert fails, update the existing row with the same vehicle ID instead
     * @return succes flag
     */
    public Boolean storeRow(){
        Boolean result = false;

        if(database != null && database.isOpen() && !database.isReadOnly()){
            try{
                ContentValues cv = new ContentValues();
                // An instance from the one-argument constructor keeps vehicleId at -1, so it
                // writes nothing and returns false until setVehicleId gives a positive id.
                if(vehicleId != null && vehicleId > 0) {
                    cv.put("last_update_ts", lastUpdateTs);
                    cv.put("vehicle_id", vehicleId);
                    cv.put("insp_history_state", reportsState);
                    // If insert returns -1, the row whose vehicle_id matches is updated instead.
                    // For example, if vehicle 7 is already stored and the insert is refused, the
                    // update changes one row and result becomes true; with no row 7, the update
                    // returns 0 and result stays false.
                    if (database.insert("insp_history_veh", null, cv)!=-1) {
                        result = true;
                    }else{
                        if (database.update("insp_history_veh", cv, "vehicle_id="+vehicleId,null) > 0){
                            result = true;
                        }
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(logTag + " ReportHistoryVehicle storeRow", e.getMessage());
            }
        } else{
            result = false; // database unavailable, nothing is stored
        }
        // The outcome is logged on every path, including when the store is skipped or fails.
        Logger.logStoreResult(logTag + " ReportHistoryVehicle", result, vehicleId);

        return result;
    }
}
