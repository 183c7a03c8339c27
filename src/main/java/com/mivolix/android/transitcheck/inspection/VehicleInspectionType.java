/*
 * Maps rows of the SQLite table veh_insptype, each linking a vehicle id to an inspection type
 * code, an inspection template id and an abbreviation. Static helpers clear, list, count and look
 * up these rows. Several of them join template_flags on the template id and keep only rows where
 * flag code 2 has value 1 (flagged) or value 0 (unflagged). Instances come from fromJson or from
 * the row queries and keep the database handle they were built with, so store() later writes back
 * through that same handle. Most helpers report failures to Crashlytics and the Logger instead of
 * throwing, and return null or -1.
 */
package com.mivolix.android.transitcheck.inspection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

import org.json.JSONObject;

import app.util.Logger;

public class VehicleInspectionType {
    /**
     * Prefix joined to every log message this class writes, together with the class and method
     * label.
     */
    private static final String TAG = "a0";
    /**
     * The four value fields map one-to-one onto the veh_insptype columns that store() writes.
     */
    private final Integer vehicleId;
    private final Integer inspectionTypeCode;
    private final Integer inspectionTemplateId;
    private final String abbreviation;
    /**
     * Handle used by store(). Query helpers pass in their own db, so rows they build write back to
     * the database they were read from.
     */
    private final SQLiteDatabase database;

    private VehicleInspectionType(SQLiteDatabase db, int vehId, int typeCode, int templateId, String abbr) {
        vehicleId = vehId;
        inspectionTypeCode = typeCode;
        inspectionTemplateId = templateId;
        abbreviation = abbr;
        database = db;
    }

    /**
     * The where clause "1" is true for every row, so the whole table is emptied. delete never
     * returns a negative count, so true only means no exception occurred, including when the table
     * was already empty.
     */
    public static boolean clearAll(SQLiteDatabase db) {
        boolean success = false;
        try {
            int deleted = db.delete("veh_insptype", "1", null);
            success = deleted >= 0;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " VehicleInspectionType clearAll", e.getMessage());
        }

        return success;
    }

    public static boolean clearAllByVehicle(SQLiteDatabase db, Integer vehicleId) {
        // The id is concatenated into the SQL here, outside the try. A null vehicleId therefore
        // throws NullPointerException to the caller instead of returning false.
        String whereClause = "vehicle_id=" + vehicleId.toString();
        boolean success = false;
        try {
            int deleted = db.delete("veh_insptype", whereClause, null);
            success = deleted >= 0;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " VehicleInspectionType clearAllByVehicle", e.getMessage());
        }

        return success;
    }

    /**
     * Builds an unsaved row from one JSON object; nothing is written until store() is called. It
     * returns null unless all three fields are present.
     */
    static VehicleInspectionType fromJson(SQLiteDatabase db, Integer vehicleId, JSONObject json) {
        // Keys are upper-cased, so the JSON must use names such as INSPECTION_TYPE_CODE. Locale.US
        // keeps the case mapping the same on every device locale. -1 marks a missing value, so a
        // real code or template of -1 is also rejected.
        int code = json.optInt("inspection_type_code".toUpperCase(Locale.US), -1);
        // A missing abbreviation yields the null fallback, which fails the check below.
        String abbr = json.optString("inspection_type_abbr".toUpperCase(Locale.US), null);
        int template = json.optInt("inspection_template_id".toUpperCase(Locale.US), -1);
        VehicleInspectionType row = null;
        if (code != -1 && abbr != null && template != -1) {
            row = new VehicleInspectionType(db, vehicleId, code, template, abbr);
        }

        return row;
    }

    /**
     * Returns the distinct type codes for the vehicle whose template has flag code 2 set to 0, in
     * ascending order. When nothing matches or the query fails it returns null, never an empty
     * array, so callers must null-check.
     */
    public static Integer[] getUnflaggedCodes(SQLiteDatabase db, Integer vehicleId) {
        Cursor cursor = null;
        Integer[] items = null;
        String query = "select distinct inspection_type_code as code from veh_insptype inner join template_flags on veh_insptype.inspection_template_id=template_flags.template_id where (" +
                "vehicle_id=" + vehicleId.toString() +
                " AND template_flags.flag_code=2 AND template_flags.flag_value=0)" +
                " ORDER BY inspection_type_code ASC";
        try {
            cursor = db.rawQuery(query, null);
            // The array is sized from getCount before the loop, so tally ends exactly at the row
            // count. moveToFirst is needed because a fresh cursor sits before the first row, and
            // the do-while reads that row before advancing.
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                items = new Integer[cursor.getCount()];
                cursor.moveToFirst();
                int tally = 0;
                do {
                    // Reads the column through its alias code from the select list.
                    items[tally++] = cursor.getInt(cursor.getColumnIndex("code"));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " VehicleInspectionType getRowsByVehicle", e.getMessage());
        } finally {
            // Closing in finally releases the cursor both on normal return and after an exception.
            if (cursor != null)
                cursor.close();
        }

        return items;
    }

    /**
     * Builds one object per stored row of the vehicle, ordered by type code ascending. Returns
     * null when the vehicle has no rows or the query fails.
     */
    public static VehicleInspectionType[] getRowsByVehicle(SQLiteDatabase db, Integer vehicleId) {
        Cursor cursor = null;
        VehicleInspectionType[] items = null;
        String query = "select inspection_template_id as tmp, inspection_type_code as code, inspection_type_abbr as abbr " +
                " from veh_insptype where vehicle_id=" + vehicleId.toString() + " order by inspection_type_code asc";
        try {
            cursor = db.rawQuery(query, null);
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                items = new VehicleInspectionType[cursor.getCount()];
                cursor.moveToFirst();
                int tally = 0;
                do {
                    int tmp = cursor.getInt(cursor.getColumnIndex("tmp"));
                    int code = cursor.getInt(cursor.getColumnIndex("code"));
                    String abbr = cursor.getString(cursor.getColumnIndex("abbr"));
                    // Each object carries db, so a caller can edit nothing but can call store() to
                    // write the same values back.
                    VehicleInspectionType item = new VehicleInspectionType(db, vehicleId, code, tmp, abbr);
                    items[tally++] = item;
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " VehicleInspectionType getRowsByVehicle", e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return items;
    }

    /**
     * Same shape as getUnflaggedCodes, but keeps templates whose flag code 2 has value 1.
     */
    public static Integer[] getFlaggedCodes(SQLiteDatabase db, Integer vehicleId) {
        Cursor cursor = null;
        Integer[] items = null;
        String query = "select distinct inspection_type_code as code from veh_insptype inner join template_flags on veh_insptype.inspection_template_id=template_flags.template_id where (" +
                "vehicle_id=" + vehicleId.toString() +
                " AND template_flags.flag_code=2 AND template_flags.flag_value=1)" +
                " ORDER BY inspection_type_code ASC";

        try {
            cursor = db.rawQuery(query, null);
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                items = new Integer[cursor.getCount()];
                cursor.moveToFirst();
                int tally = 0;
                do {
                    items[tally++] = cursor.getInt(cursor.getColumnIndex("code"));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " VehicleInspectionType getRowsByVehicle", e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return items;
    }

    /**
     * Counts the vehicle's rows of this type code whose template is flagged (flag code 2, value
     * 1). The values are bound as arguments rather than concatenated. There is no try/catch, so a
     * database error reaches the caller instead of being logged.
     */
    public static int countFlaggedByVehicleAndCode(SQLiteDatabase db, Integer vehicleId, Integer inspectionTypeCode) {
        String query = "SELECT COUNT (*) FROM veh_insptype inner join template_flags on veh_insptype.inspection_template_id=template_flags.template_id where (" +
                "vehicle_id=?" +
                " AND template_flags.flag_value=1 AND template_flags.flag_code=2 AND inspection_type_code=?)" +
                " ORDER BY inspection_type_code ASC";

        String[] selectionArgs = new String[]{String.valueOf(vehicleId), String.valueOf(inspectionTypeCode)};

        // longForQuery reads the first column of the first result row, here the single COUNT
        // value. The ORDER BY does not change that single row.
        return (int) DatabaseUtils.longForQuery(db, query, selectionArgs);
    }

    /**
     * Returns the template id of the first flagged row for the vehicle and type code, or -1 when
     * none matches or the query fails.
     */
    public static Integer getFlaggedTemplate(SQLiteDatabase db, Integer vehicleId, Integer typeCode) {
        int template = -1;
        Cursor cursor = null;
        // Plain string concatenation turns a null vehicleId or typeCode into the text null. The
        // condition vehicle_id=null is never true in SQL, so that case returns -1 instead of
        // throwing.
        String query = "select inspection_template_id as code from veh_insptype inner join template_flags on veh_insptype.inspection_template_id=template_flags.template_id" +
                " where (vehicle_id=" + vehicleId + " AND template_flags.flag_value=1 AND template_flags.flag_code=2 AND inspection_type_code=" + typeCode + ")";
        query = query + " ORDER BY inspection_type_code ASC";
        try {
            cursor = db.rawQuery(query, null);
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {

                cursor.moveToFirst();
                // Only the first row is read. When several templates match, every row has the same
                // type code, so the ORDER BY does not fix which one is returned.
                template = cursor.getInt(cursor.getColumnIndex("code"));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " VehicleInspectionType getTemplate", e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return template;
    }

    /**
     * Loads the full rows for one vehicle and type code whose template has flag code 2 set to 1.
     * Returns null when none match or on error.
     */
    public static VehicleInspectionType[] getFlaggedRowsByVehicleAndCode(SQLiteDatabase db, Integer vehicleId, Integer inspectionTypeCode) {
        Cursor cursor = null;
        VehicleInspectionType[] items = null;
        String query = "select inspection_template_id as tmp, inspection_type_code as code, inspection_type_abbr as abbr " +
                " from veh_insptype inner join template_flags on veh_insptype.inspection_template_id=template_flags.template_id" +
                " where (vehicle_id=" + vehicleId.toString() + " and inspection_type_code=" + inspectionTypeCode.toString() + " and template_flags.flag_code=2 and template_flags.flag_value=1)" +
                " order by inspection_type_code asc";
        try {
            cursor = db.rawQuery(query, null);
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                items = new VehicleInspectionType[cursor.getCount()];
                cursor.moveToFirst();
                int tally = 0;
                do {
                    int tmp = cursor.getInt(cursor.getColumnIndex("tmp"));
                    int code = cursor.getInt(cursor.getColumnIndex("code"));
                    String abbr = cursor.getString(cursor.getColumnIndex("abbr"));
                    VehicleInspectionType item = new VehicleInspectionType(db, vehicleId, code, tmp, abbr);
                    items[tally++] = item;
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " VehicleInspectionType getRowsByVehicle", e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return items;
    }

    /**
     * Mirror of getFlaggedRowsByVehicleAndCode that keeps templates with flag code 2 set to 0.
     */
    public static VehicleInspectionType[] getUnflaggedRowsByVehicleAndCode(SQLiteDatabase db, Integer vehicleId, Integer inspectionTypeCode) {
        Cursor cursor = null;
        VehicleInspectionType[] items = null;
        String query = "select inspection_template_id as tmp, inspection_type_code as code, inspection_type_abbr as abbr " +
                " from veh_insptype inner join template_flags on veh_insptype.inspection_template_id=template_flags.template_id" +
                " where (vehicle_id=" + vehicleId.toString() + " and inspection_type_code=" + inspectionTypeCode.toString() +
                " AND template_flags.flag_code=2 AND template_flags.flag_value=0" +
                ") ORDER BY inspection_type_code ASC";
        try {
            cursor = db.rawQuery(query, null);
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                items = new VehicleInspectionType[cursor.getCount()];
                cursor.moveToFirst();
                int tally = 0;
                do {
                    int tmp = cursor.getInt(cursor.getColumnIndex("tmp"));
                    int code = cursor.getInt(cursor.getColumnIndex("code"));
                    String abbr = cursor.getString(cursor.getColumnIndex("abbr"));
                    VehicleInspectionType item = new VehicleInspectionType(db, vehicleId, code, tmp, abbr);
                    items[tally++] = item;
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " VehicleInspectionType getRowsByVehicle", e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return items;
    }

    /**
     * Counts all rows for the vehicle and type code, whatever their flags. Errors propagate
     * because there is no try/catch.
     */
    public static int countByVehicleAndCode(SQLiteDatabase db, Integer vehicleId, Integer inspectionTypeCode) {
        String query = "SELECT COUNT (*) FROM veh_insptype WHERE vehicle_id=? AND inspection_type_code=?";
        String[] selectionArgs = new String[]{String.valueOf(vehicleId), String.valueOf(inspectionTypeCode)};

        return (int) DatabaseUtils.longForQuery(db, query, selectionArgs);
    }

    /**
     * Returns the template id of the first row for the vehicle and type code, or -1 when none
     * exists or the query fails. With no ORDER BY, the query does not decide which row comes first
     * when several exist.
     */
    public static Integer getTemplate(SQLiteDatabase db, Integer vehicleId, Integer typeCode) {
        int template = -1;
        Cursor cursor = null;
        // Built before the try, so a null vehicleId or typeCode throws NullPointerException to the
        // caller.
        String query = "select inspection_template_id as code from veh_insptype where vehicle_id=" + vehicleId.toString() + " and inspection_type_code=" + typeCode.toString();
        try {
            cursor = db.rawQuery(query, null);
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {

                cursor.moveToFirst();
                template = cursor.getInt(cursor.getColumnIndex("code"));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " VehicleInspectionType getTemplate", e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return template;
    }

    public Integer getInspectionTemplateId() {
        return inspectionTemplateId;
    }

    public Integer getInspectionTypeCode() {
        return inspectionTypeCode;
    }

    /**
     * Returns false without touching the database when the handle is null, closed or read-only.
     * Otherwise it tries an insert that skips on conflict and falls back to an update.
     */
    public Boolean store() {
        boolean success = false;
        if ((database != null && database.isOpen()) && !database.isReadOnly()) {
            try {
                ContentValues vals = new ContentValues();
                vals.put("vehicle_id", vehicleId);
                vals.put("inspection_type_code", inspectionTypeCode);
                vals.put("inspection_template_id", inspectionTemplateId);
                vals.put("inspection_type_abbr", abbreviation);
                // An ignored insert means the row exists already, so update it instead
                if (-1 == database.insertWithOnConflict("veh_insptype", null, vals, SQLiteDatabase.CONFLICT_IGNORE)) {
                    // The update matches on vehicle id and template id, not on type code. Storing
                    // vehicle 7 with template 12 therefore overwrites the code and abbreviation of
                    // every vehicle 7 row using template 12. If none exists, the count is 0 and
                    // store() returns false.
                    String where = "vehicle_id=? AND inspection_template_id=" + inspectionTemplateId;
                    int count = database.update("veh_insptype", vals, where, new String[]{String.valueOf(vehicleId)});
                    success = (count > 0);
                } else {
                    success = true;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG + " VehicleInspectionType storeRow", e.getMessage());
            }
        } else {
            success = false;
        }

        // The outcome is logged on every call, including the skipped and failed cases.
        Logger.logStoreResult(TAG + " VehicleInspectionType", success, vehicleId);

        return success;
    }
}
