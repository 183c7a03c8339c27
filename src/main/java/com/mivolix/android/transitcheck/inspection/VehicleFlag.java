/*
 * Keeps individual vehicle flags from JSON in the SQLite table veh_flags_individual and answers
 * lookups of one flag value. fromJson turns each array element into a temporary instance through
 * the private setters and calls store. store inserts the row or falls back to updating the row
 * with the same vehicle_id and veh_flag_code. getFlagValue reads a single value, while clearAll
 * and clearVehicleFlags remove all rows or the rows of one vehicle. Exceptions are recorded in
 * Crashlytics and logged instead of thrown, leaving false or 0 as the only failure signal.
 */
package com.mivolix.android.transitcheck.inspection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.Logger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class VehicleFlag {

    private static final String TAG = VehicleFlag.class.getSimpleName();
    public final static Integer STATUS_CODE = 2;
    /**
     * Only fromJson constructs instances, so this is the database passed to that call.
     */
    private final SQLiteDatabase database;
    /**
     * Null until set; store requires vehicleId and flagCode to be non-null and positive, while
     * abbreviation and flagValue may hold any value.
     */
    private Integer vehicleId = null;
    private String abbreviation = null;
    private Integer flagCode = null;
    private Integer flagValue = null;

    private VehicleFlag(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * CLEAR ALL
     */
    public static boolean clearAll(SQLiteDatabase database) {
        boolean response = false;
        try {
            // Deleting with no where clause empties the table; any count, including 0, counts as
            // success.
            response = database.delete("veh_flags_individual", null, null) >= 0;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " clearAll vehicleFlags", e.getMessage());
        }
        return response;
    }

    /**
     * CLEAR VEHICLE FLAGS
     */
    public static boolean clearVehicleFlags(SQLiteDatabase database, Integer vehicleId) {
        // Precondition: vehicleId is non-null, since toString is called outside the try and a null
        // would propagate as an exception.
        final String where = "vehicle_id" + "=" + vehicleId.toString();
        boolean response = false;
        try {
            response = database.delete("veh_flags_individual", where, null) >= 0;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " clearVehicleFlags", e.getMessage());
        }
        return response;
    }

    /**
     * IMPORT FROM JSON
     */
    public static boolean fromJson(SQLiteDatabase database, int vehicleId, JSONArray json) {
        boolean response = false;
        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonObject = json.optJSONObject(i);
                if (jsonObject != null) {
                    VehicleFlag vehicleFlag = new VehicleFlag(database);
                    vehicleFlag.setVehicleId(vehicleId);
                    // Each entry is read under upper-case keys such as VEH_FLAG_CODE. Absent
                    // fields default to 0 or an empty string, and a code of 0 makes store refuse
                    // the row, which leads to the warning below.
                    vehicleFlag.setFlagCode(jsonObject.optInt("veh_flag_code".toUpperCase(Locale.US), 0));
                    vehicleFlag.setAbbreviation(jsonObject.optString("veh_flag_abbr".toUpperCase(Locale.US), ""));
                    vehicleFlag.setFlagValue(jsonObject.optInt("veh_flag_value".toUpperCase(Locale.US), 0));
                    // A failed store is only logged; the loop carries on with the next element.
                    if (!vehicleFlag.store())
                        Logger.logWarning(TAG + " VehicleFlag", "Unable to store vehicle flag for " + vehicleId);
                }
            }

            // True means the loop finished without an exception, not that every flag was stored.
            response = true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " fromJson", e.getMessage());
        }
        return response;
    }

    /**
     * GET FLAG VALUE
     */
    public static int getFlagValue(SQLiteDatabase database, int id, int abbr) {
        int result = 0;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select * from " + "veh_flags_individual"
                    + " where "
                    + "vehicle_id"
                    + "=" + id
                    + " and "
                    + "veh_flag_code"
                    + "='" + abbr + "'", null);

            // With several matches only the first row is used; with none the method returns 0.
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int tempResult = cursor.getInt(cursor.getColumnIndex("veh_flag_value"));
                // Values of 0 or below are returned as 0, so a 0 result can mean an absent row, a
                // non-positive value or a caught error.
                if (tempResult > 0) {
                    result = tempResult;
                }

                cursor.close();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " getFlagValue", e.getMessage());
        } finally {
            // Runs on success and failure alike, so the cursor is released even after an
            // exception.
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * SET
     */
    private void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    private void setFlagCode(Integer flagCode) {
        this.flagCode = flagCode;
    }

    private void setFlagValue(Integer flagValue) {
        this.flagValue = flagValue;
    }

    private void setVehicleId(Integer vehicleId) {
        this.vehicleId = vehicleId;
    }

    /**
     * storing the vehicle flag into the database
     */
    private Boolean store() {
        boolean response = false;
        // A null, closed or read-only database skips the write and returns false, which is still
        // logged below.
        if (database != null && database.isOpen() && !database.isReadOnly()) {
            try {
                ContentValues values = new ContentValues();
                // For example vehicleId 7 with flagCode 3 is written, while flagCode 0 or a null
                // vehicleId leaves response false.
                if (vehicleId != null && vehicleId > 0 && flagCode != null && flagCode > 0) {
                    values.put("vehicle_id", vehicleId);
                    values.put("veh_flag_code", flagCode);
                    values.put("veh_flag_abbr", abbreviation);
                    values.put("veh_flag_value", flagValue);
                    // If the insert is ignored on a constraint conflict (result -1), the update
                    // below is tried; it is keyed on vehicle_id and veh_flag_code.
                    if (-1 != database.insertWithOnConflict("veh_flags_individual", null, values, SQLiteDatabase.CONFLICT_IGNORE)) {
                        response = true;
                    } else if (database.update("veh_flags_individual", values, "vehicle_id" + "=" + vehicleId + " and " + "veh_flag_code" + "=?", new String[]{String.valueOf(flagCode)}) > 0) {
                        response = true;
                    }
                }

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG + " VehicleFlags store", e.getMessage());
            }
        } else {
            response = false;
        }
        // Every call ends with this log entry, whether or not a row was written.
        Logger.logStoreResult(TAG + " VehicleFlags", response, vehicleId);

        return response;
    }
}
