/*
 * Stores the roles of one staff member in the local staff_roles table from a JSON array. fromJson
 * builds a private instance per array object, fills it with the given user id and the object's
 * role fields, and has it write itself through store. store inserts the row and, when the insert
 * is rejected, falls back to updating the existing row. clearAll and clearUser remove rows for all
 * staff or for one staff id. Errors inside these calls are caught, sent to Crashlytics and logged,
 * and produce a false result.
 */
package com.mivolix.android.transitcheck.inspection;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.Logger;

/**
 * [INTERNAL]: This model handles storing the role
 * attributes associated with an authenticated user.
 *
 */
public class StaffRoles {
    private static final String LOG_TAG = "q";
    private Integer staffId = null;
    private String roleAbbr = null;
    private Integer roleCode = null;

    private final SQLiteDatabase database;

    /**
     * [INTERNAL]: Prepares the object for immediate use by the
     * module itself.
     *
     * @param params SQLiteDatabase
     */
    private StaffRoles(SQLiteDatabase params) {
        this.database = params;
    }

    public static boolean clearAll(SQLiteDatabase params) {
        boolean hasBeenCleared = false;

        try {
            int result = params.delete("staff_roles", null, null);
            // delete then reports 0 rows, so this is true even when the table was already empty.
            hasBeenCleared = (result >= 0);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(LOG_TAG +" StaffRoles clearAll", ex.getMessage());
        }

        return hasBeenCleared;
    }

    public static boolean clearUser(SQLiteDatabase params, Integer userId) {
        // A null userId throws NullPointerException here, outside the try, so it propagates rather
        // than returning false.
        String qry = "staff_id="+ userId.toString();
        String[] queryParams = null;
        boolean hasBeenCleared = false;

        try {
            int result = params.delete("staff_roles", qry, queryParams);
            hasBeenCleared = (result >= 0);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(LOG_TAG +" StaffRoles delete", ex.getMessage());
        }

        return hasBeenCleared;
    }

    /**
     * [INTERNAL]: Processes the json array and builds the staff_roles data from the
     * passed in response.
     *
     * @param database SQLiteDatabase
     * @param userId int
     * @param jsonString String
     * @return boolean
     */
    public static boolean fromJson(SQLiteDatabase database, int userId, String jsonString) {
        boolean hasStored = false;
        JSONArray json;
        JSONObject row;

        try {
            // A parse failure lands in the catch and yields false, with nothing stored.
            json = new JSONArray(jsonString);

            for (int i=0; i < json.length(); i++) {
                row = json.optJSONObject(i);
                if (null == row) {
                    continue;
                }

                StaffRoles role = new StaffRoles(database);
                role.setStaffId(userId);

                // Upper-case keys are read, for example {"ROLE_ABBR":"SUP","ROLE_CODE":2}. A
                // missing ROLE_ABBR becomes "", which store rejects, while a missing ROLE_CODE
                // becomes 0 and is still stored.
                role.setRoleAbbr(row.optString("role_abbr".toUpperCase(Locale.US), ""));
                role.setRoleCode(row.optInt("role_code".toUpperCase(Locale.US), 0));


                // A failed store only logs a warning with the user id, so the returned true
                // reflects a parsed array, not rows that were written.
                if (!role.store()) {
                    Logger.logWarning(LOG_TAG + " StaffRoles", "Unable to store staff role for: " + userId);
                }
            }

            // True is returned even when the array is empty or every entry was skipped.
            hasStored = true;

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(LOG_TAG +" StaffRoles fromJson", ex.getMessage());
        }

        return hasStored;
    }

    private synchronized void setStaffId(Integer paramValue) {
        this.staffId = paramValue;
    }

    private synchronized void setRoleAbbr(String paramValue) {
        this.roleAbbr = paramValue;
    }

    private void setRoleCode(Integer paramValue) {
        this.roleCode = paramValue;
    }

    private Boolean store() {
        boolean hasBeenStored = false;

        if (null != this.database && this.database.isOpen() && !this.database.isReadOnly()) {
            try {
                ContentValues row = new ContentValues();

                // Here the abbreviation gates the write rather than the code: staffId must be
                // above 0 and roleAbbr non-empty, while roleCode may be 0 or null.
                if (null != this.staffId && this.staffId > 0 && null != this.roleAbbr && !this.roleAbbr.isEmpty()) {
                    row.put("staff_id", this.staffId);
                    row.put("role_abbr", this.roleAbbr);
                    row.put("role_code", this.roleCode);

                    // A row rejected by a constraint returns -1. The values are then written over
                    // the staff_roles row for this staff_id and role_abbr.
                    long id = this.database.insertWithOnConflict("staff_roles", null, row, SQLiteDatabase.CONFLICT_IGNORE);
                    if (-1 != id) {
                        hasBeenStored = true;
                    } else {
                        // Both keys are bound as parameters, and the update rewrites role_code of
                        // the row matching this staff id and abbreviation; if no row matches, the
                        // result stays false.
                        int updateCount = this.database.update("staff_roles", row, "staff_id=? AND role_abbr=?",
                                new String[]{String.valueOf(this.staffId), this.roleAbbr});
                        if (updateCount > 0) {
                            hasBeenStored = true;
                        }
                    }
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(LOG_TAG +" StaffRoles storeRow", ex.getMessage());
            }
        } else {
            // A null, closed or read-only database skips the write and reports false.
            hasBeenStored = false;
        }

        // Every outcome, including a skipped or refused write, is logged together with the staff
        // id.
        Logger.logStoreResult(LOG_TAG +" StaffRoles", hasBeenStored, staffId);
        return hasBeenStored;
    }
}
