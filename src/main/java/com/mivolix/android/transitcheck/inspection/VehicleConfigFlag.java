/*
 * Copies per-vehicle configuration flags received as JSON into the local SQLite table veh_flags
 * and reads single values back. fromJson creates one short-lived instance per array element, fills
 * it through the private setters and calls store. store inserts a row or, when the insert is
 * ignored, updates the row with the same vehicle_id and flag code. getFlagValue returns one stored
 * value, while clearAll and clearVehicleConfig delete every row or the rows of one vehicle.
 * Database errors are caught, sent to Crashlytics and logged, so callers see only false or 0.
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

public class VehicleConfigFlag {

    private static final String TAG = VehicleConfigFlag.class.getSimpleName();
    public final static Integer STATUS_CODE = 2;
    /**
     * Handle that store writes through; the constructor is private and only fromJson calls it,
     * passing its own database.
     */
    private final SQLiteDatabase database;
    /**
     * These stay null until the setters run; store writes nothing unless vehicleId and flagCode
     * are both set and above zero.
     */
    private Integer vehicleId = null;
    private String abbreviation = null;
    private Integer flagCode = null;
    private Integer flagValue = null;

    private VehicleConfigFlag(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * CLEAR ALL
     */
    public static boolean clearAll(SQLiteDatabase database) {
        boolean response = false;
        try {
            // A null where clause removes every row and delete returns the count, so an empty
            // table still gives true; only an exception gives false.
            response = database.delete("veh_flags", null, null) >= 0;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " clearAll vehicle configs", e.getMessage());
        }
        return response;
    }

    /**
     * CLEAR VEHICLE CONFIG
     */
    public static boolean clearVehicleConfig(SQLiteDatabase database, Integer vehicleId) {
        // vehicleId must not be null: toString runs before the try, so a null throws to the caller
        // rather than being logged.
        final String where = "vehicle_id" + "=" + vehicleId.toString();
        boolean response = false;
        try {
            response = database.delete("veh_flags", where, null) >= 0;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " clearVehicleConfig", e.getMessage());
        }
        return response;
    }

    /**
     * IMPORT FROM JSON
     */
    public static boolean fromJson(SQLiteDatabase database, int vehicleId, JSONArray json) {
        boolean response = false;
        try {
            // A null array throws inside the try and yields false; elements that are not objects
            // make optJSONObject return null and are skipped.
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonObject = json.optJSONObject(i);
                if (jsonObject != null) {
                    VehicleConfigFlag configFlag = new VehicleConfigFlag(database);
                    configFlag.setVehicleId(vehicleId);
                    // Keys are read in upper case, for example VEH_CONFIG_FLAG_CODE. A missing
                    // code becomes 0, which store rejects, so that entry is only logged; a missing
                    // abbreviation becomes an empty string and a missing value becomes 0.
                    configFlag.setFlagCode(jsonObject.optInt("veh_config_flag_code".toUpperCase(Locale.US), 0));
                    configFlag.setAbbreviation(jsonObject.optString("veh_config_flag_abbr".toUpperCase(Locale.US), ""));
                    configFlag.setFlagValue(jsonObject.optInt("veh_config_flag_value".toUpperCase(Locale.US), 0));
                    if (!configFlag.store())
                        Logger.logWarning(TAG + " VehicleFlag", "Unable to store vehicle config flag for " + vehicleId);
                }
            }

            // Reached after the whole array, so the result is true even when some entries failed
            // to store; only an exception makes it false.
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
            cursor = database.rawQuery("select * from " + "veh_flags"
                    + " where "
                    + "vehicle_id"
                    + "=" + id
                    + " and "
                    + "veh_config_flag_code"
                    + "='" + abbr + "'", null);

            // Only the first matching row is read; with no match the result stays 0.
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int tempResult = cursor.getInt(cursor.getColumnIndex("veh_config_flag_value"));
                // Zero or negative stored values are reported as 0, the same answer as no row or a
                // caught error, so callers cannot tell these cases apart.
                if (tempResult > 0) {
                    result = tempResult;
                }

                cursor.close();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + "vehicleConfig getFlagValue", e.getMessage());
        } finally {
            // Closes the cursor on every path, including when the query or the column lookup
            // throws.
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
     * storing the config flag into the database
     */
    private Boolean store() {
        boolean response = false;
        // When the database is null, closed or read-only, nothing is written and false is returned.
        if (database != null && database.isOpen() && !database.isReadOnly()) {
            try {
                ContentValues values = new ContentValues();
                // Both ids must be positive: with vehicleId 12 and flagCode 0 no values are
                // written, response stays false and the outcome is still logged below.
                if (vehicleId != null && vehicleId > 0 && flagCode != null && flagCode > 0) {
                    values.put("vehicle_id", vehicleId);
                    values.put("veh_config_flag_code", flagCode);
                    values.put("veh_config_flag_abbr", abbreviation);
                    values.put("veh_config_flag_value", flagValue);
                    // CONFLICT_IGNORE makes the insert return -1 instead of throwing when a
                    // constraint rejects the row. The fallback update selects rows by vehicle_id
                    // and flag code and counts as success if any row changed.
                    if (-1 != database.insertWithOnConflict("veh_flags", null, values, SQLiteDatabase.CONFLICT_IGNORE)) {
                        response = true;
                    } else if (database.update("veh_flags", values, "vehicle_id" + "=" + vehicleId
                            + " and " + "veh_config_flag_code" + "=?", new String[]{String.valueOf(flagCode)}) > 0) {
                        response = true;
                    }
                }

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG + " VehicleConfigFlags store", e.getMessage());
            }
        } else {
            response = false;
        }
        // Logged on every call, including when the database was unusable or the ids were rejected.
        Logger.logStoreResult(TAG + " VehicleConfigFlags", response, vehicleId);

        return response;
    }
}
