/*
 * Caches per-staff flag rows in the local staff_flags table and reads them back. fromJson turns a
 * JSON array into one private instance per object, fills it through the private setters, and has
 * it write itself with store. getFlagValue and hasFlag look up one flag by staff id and
 * abbreviation. clearAll and clearUser empty the table, either completely or for one staff id.
 * Errors inside the database and JSON calls are caught, sent to Crashlytics and the Logger, and
 * become false or 0 rather than an exception.
 */
package com.mivolix.android.transitcheck.inspection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.Logger;

/**
 * [INTERNAL]: This model handles the flag values associated
 * with an authenticated user.
 *
 */
public class StaffFlags {
    private static final String LOG_TAG = "n";
    private Integer staffId = null;
    private String flagAbbr = null;
    private Integer flagCode = null;
    private Integer flagValue = null;

    private final SQLiteDatabase database;

    /**
     * [INTERNAL]: Prepares all required class variables etc...
     *
     * @param params SQLiteDatabase
     */
    private StaffFlags(SQLiteDatabase params) {
        this.database = params;
    }

    public static boolean clearAll(SQLiteDatabase params) {
        boolean hasBeenCleared = false;

        try {
            int result = params.delete("staff_flags", null, null);
            // delete reports how many rows it removed, so an already empty table gives 0 and still
            // returns true; only a thrown exception gives false.
            hasBeenCleared = (result >= 0);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(LOG_TAG +" clearAll", ex.getMessage());
        }

        return hasBeenCleared;
    }

    public static boolean clearUser(SQLiteDatabase params, Integer userId) {
        // A null userId throws NullPointerException here, outside the try, so it reaches the
        // caller instead of returning false.
        String qry = "staff_id="+ userId.toString();
        String[] queryParams = null;
        boolean hasBeenCleared = false;

        try {
            int result = params.delete("staff_flags", qry, queryParams);
            hasBeenCleared = (result >= 0);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(LOG_TAG +" clearUser", ex.getMessage());
        }

        return hasBeenCleared;
    }

    /**
     * [INTERNAL]: Processes the json array and builds the staff_flags data
     * from passed in response.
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
            // A string that does not parse as a JSON array throws here, and the method returns
            // false with nothing stored.
            json = new JSONArray(jsonString);

            for (int i=0; i < json.length(); i++) {
                row = json.optJSONObject(i);
                // Array entries that are not objects, such as numbers or nested arrays, are
                // skipped silently.
                if (null == row) {
                    continue;
                }

                StaffFlags flag = new StaffFlags(database);
                flag.setStaffId(userId);

                // Keys are read in upper case, so a row looks like
                // {"FLAG_CODE":3,"FLAG_ABBR":"X","FLAG_VALUE":1}, and Locale.US keeps that
                // upper-casing independent of the device locale. A missing FLAG_CODE defaults to
                // 0, which store refuses because it needs a code above 0.
                flag.setFlagCode(row.optInt("flag_code".toUpperCase(Locale.US), 0));
                flag.setFlagAbbr(row.optString("flag_abbr".toUpperCase(Locale.US), ""));
                flag.setFlagValue(row.optInt("flag_value".toUpperCase(Locale.US), 0));


                // A refused row is only logged; the loop carries on and the overall result is
                // unchanged.
                if (!flag.store()) {
                    Logger.logWarning(LOG_TAG +" StaffFlags", "Unable to store staff flag for "+ userId);
                }
            }

            // Reached once the whole array has been walked, so true means the JSON parsed, even if
            // every store failed.
            hasStored = true;

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(LOG_TAG + " fromJson", ex.getMessage());
        }

        return hasStored;
    }

    /**
     * This utility method returns the flag value associated with the userId
     * and flag name specified, or 0 when it is not found or not positive.
     *
     * @param database SQLiteDatabase
     * @param userId integer
     * @param flag String
     * @return int
     */
    public static int getFlagValue(SQLiteDatabase database, int userId, String flag) {
        // The abbreviation is bound through ?, and String.valueOf turns a null flag into the text
        // "null", which is then looked up like any other abbreviation.
        String sql = "select * from staff_flags where staff_id="+ userId +" and flag_abbr=?";
        Cursor cursor = null;
        int flagValue = 0;
        int count = 0;

        try {
            cursor = database.rawQuery(sql, new String[] {String.valueOf(flag)});

            // Only the first matching row is read.
            if (null != cursor && !cursor.isClosed() && cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(cursor.getColumnIndex("flag_value"));

                // Zero and negative stored values both come back as 0; for example, a stored -2
                // returns 0, the same as a missing flag.
                if (0 < count) {
                    flagValue = count;
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(LOG_TAG + " getFlagValue", ex.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return flagValue;
    }

    /**
     * This utility method returns true when the flag is found with a positive
     * value for the specified userId and false otherwise.
     *
     * @param database SQLiteDatabase
     * @param userId integer
     * @param flag String
     * @return boolean
     */
    public static boolean hasFlag(SQLiteDatabase database, int userId, String flag) {
        // This is the same lookup as getFlagValue, so hasFlag is true exactly when getFlagValue
        // would return a value above 0.
        String sql = "select * from staff_flags where staff_id="+ userId +" and flag_abbr=?";
        Cursor cursor = null;
        boolean hasFlag = false;
        int count = 0;

        try {
            cursor = database.rawQuery(sql, new String[] {String.valueOf(flag)});

            if (null != cursor && !cursor.isClosed() && cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(cursor.getColumnIndex("flag_value"));

                if (0 < count) {
                    hasFlag = true;
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(LOG_TAG + " hasFlag", ex.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return hasFlag;
    }

    private void setStaffId(Integer paramValue) {
        this.staffId = paramValue;
    }

    private void setFlagAbbr(String paramValue) {
        this.flagAbbr = paramValue;
    }

    private void setFlagCode(Integer paramValue) {
        this.flagCode = paramValue;
    }

    private void setFlagValue(Integer paramValue) {
        this.flagValue = paramValue;
    }

    private Boolean store() {
        boolean hasBeenStored = false;

        if (null != this.database && this.database.isOpen() && !this.database.isReadOnly()) {
            try {
                ContentValues row = new ContentValues();

                // Only staffId and flagCode gate the write, and flagAbbr and flagValue are stored
                // unchecked; a row with staff id 7 and code 0 is skipped and returns false.
                if (null != this.staffId && this.staffId > 0 && null != this.flagCode && this.flagCode > 0) {
                    row.put("staff_id", this.staffId);
                    row.put("flag_code", this.flagCode);
                    row.put("flag_abbr", this.flagAbbr);
                    row.put("flag_value", this.flagValue);

                    // With CONFLICT_IGNORE, a row rejected by a constraint returns -1. The values
                    // are then written over the row having this staff_id and this flag code.
                    long id = this.database.insertWithOnConflict("staff_flags", null, row, SQLiteDatabase.CONFLICT_IGNORE);
                    if (-1 != id) {
                        hasBeenStored = true;
                    } else {
                        // The update is keyed on staff_id and flag_code, so it replaces the
                        // abbreviation and value of the existing row; if no row matches,
                        // updateCount is 0 and the result stays false.
                        int updateCount = this.database.update("staff_flags", row, "staff_id="+ this.staffId +" and flag_code=?", new String[]{String.valueOf(this.flagCode)});
                        if (updateCount > 0) {
                            hasBeenStored = true;
                        }
                    }
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(LOG_TAG +" StaffFlags store", ex.getMessage());
            }
        } else {
            hasBeenStored = false;
        }

        // The outcome is logged on every path, including a skipped write and an unusable database.
        Logger.logStoreResult(LOG_TAG +" StaffFlags", hasBeenStored, staffId);
        return hasBeenStored;
    }
}
