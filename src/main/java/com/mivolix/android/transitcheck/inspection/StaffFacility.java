package com.mivolix.android.transitcheck.inspection;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.Logger;

/**
 * One facility assignment of a staff member in staff_facilities. The constructor and setters are
 * private, so rows are created through importFromJson.
 */
public class StaffFacility {

    private static final String TAG = "m";

    private Integer staffId = null;
    private Integer facilityId = null;
    private Integer staffStatusCode = null;
    private String facilityAbbr = null;
    private String staffStatusAbbr = null;
    private final SQLiteDatabase database;

    /**
     * Initializes a new instance of this class.
     *
     * @param database The SQLiteDatabase for this item.
     */
    private StaffFacility(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Deletes all data in the database for this type.
     *
     * @param database - The database object.
     * @return True if successful, false if not.
     */
    public static boolean clearAll(SQLiteDatabase database) {
        boolean bSuccess = false;

        try {
            int i = database.delete("staff_facilities", null, null);
            // Any count, including zero, is success. Only an exception gives false.
            bSuccess = (i >= 0);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " StaffFacilities clearAll", e.getMessage());
        }
        return bSuccess;
    }

    /**
     * Deletes all data in the database for this type for the specified staff member.
     *
     * @param database - The database object.
     * @param staffId - The ID of the staff member to remove.
     * @return True if successful, false if not.
     */
    public static boolean clearUser(SQLiteDatabase database, Integer staffId) {
        // A null staffId throws here, before the try, so the exception reaches the caller instead
        // of returning false.
        String deleteQuery = "staff_id=" + staffId.toString();
        boolean bSuccess = false;
        try {
            int i = database.delete("staff_facilities", deleteQuery, null);
            bSuccess = (i >= 0);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " clearUser", e.getMessage());
        }
        return bSuccess;
    }

    /**
     * Imports data into the database from JSON.
     *
     * @param database - The database object.
     * @param staffId - The ID of the staff member to associate items to.
     * @param json - JSON data specifying the database rows to create.
     * @return True if successful, false if not.
     */
    public static boolean importFromJson(SQLiteDatabase database, int staffId, String json) {
        boolean bSuccess = false;
        try {
            JSONArray parsedInfo = new JSONArray(json);
            for (int i = 0; i < parsedInfo.length(); i++) {
                // Entries that are not JSON objects, such as numbers or nulls, are skipped.
                JSONObject record = parsedInfo.optJSONObject(i);
                if (record != null) {
                    StaffFacility staffFacility = new StaffFacility(database);
                    // Set some defaults in case they aren't provided
                    staffFacility.setStaffId(staffId);
                    // A missing facility ID becomes 0, which store() refuses. Such an entry is
                    // skipped with a warning and does not fail the import.
                    staffFacility.setFacilityId(record.optInt("facility_id".toUpperCase(Locale.US)));
                    staffFacility.setFacilityAbbr(record.optString("facility_abbr".toUpperCase(Locale.US), ""));
                    staffFacility.setStaffStatusCode(record.optInt("staff_status_code".toUpperCase(Locale.US), 0));
                    staffFacility.setStaffStatusAbbr(record.optString("staff_status_abbr".toUpperCase(Locale.US), ""));

                    if (!staffFacility.store()) {
                        Logger.logWarning(TAG + " StaffFacilities", "Unable to store staff facilities for " + staffId);
                    }

                }
            }
            // True means the text parsed as a JSON array. It does not mean every row was stored. A
            // parse error gives false, and rows stored before a later exception stay in the table.
            bSuccess = true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " StaffFacilities fromJson", e.getMessage());
        }
        return bSuccess;
    }

    /**
     * Sets the facility abbreviation.
     *
     * @param facilityAbbr The facility abbreviation.
     */
    private void setFacilityAbbr(String facilityAbbr) {
        this.facilityAbbr = facilityAbbr;
    }

    /**
     * Sets the facility ID.
     *
     * @param facilityId The facility ID.
     */
    private void setFacilityId(Integer facilityId) {
        this.facilityId = facilityId;
    }

    /**
     * Sets the staff status code.
     *
     * @param staffStatusCode The staff status code.
     */
    private void setStaffStatusCode(Integer staffStatusCode) {
        this.staffStatusCode = staffStatusCode;
    }

    /**
     * Sets the staff status abbreviation.
     *
     * @param staffStatusAbbr The staff status abbreviation.
     */
    private void setStaffStatusAbbr(String staffStatusAbbr) {
        this.staffStatusAbbr = staffStatusAbbr;
    }

    /**
     * Sets the staff ID.
     *
     * @param staffId The staff ID.
     */
    private void setStaffId(Integer staffId) {
        this.staffId = staffId;
    }

    /**
     * Stores the item in the database.
     *
     * @return True if stored or the database is not writable, false if not.
     */
    private Boolean store() {
        boolean success = false;

        if (database == null || !database.isOpen() || database.isReadOnly()) {
            // An unusable database counts as success, so the import logs no warning in that state.
            success = true;
        } else {
            try {
                ContentValues record = new ContentValues();
                // Both IDs must be positive. Otherwise nothing is written and false is returned.
                if (this.staffId != null && this.staffId > 0 && this.facilityId != null && this.facilityId > 0) {
                    record.put("staff_id", this.staffId);
                    record.put("facility_id", this.facilityId);
                    record.put("facility_abbr", this.facilityAbbr);
                    record.put("staff_status_code", this.staffStatusCode);
                    record.put("staff_status_abbr", this.staffStatusAbbr);
                    long returnValue = database.insertWithOnConflict("staff_facilities", null, record, SQLiteDatabase.CONFLICT_IGNORE);
                    // An ignored insert returns -1, and then the row for this staff ID and
                    // facility ID is updated. Success needs the insert or at least one updated row.
                    success = (-1 != returnValue) || database.update("staff_facilities", record, "staff_id=" + this.staffId + " AND facility_id=?", new String[]{String.valueOf(this.facilityId)}) > 0;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG + " store", e.getMessage());
            }
        }

        Logger.logStoreResult(TAG + " StaffFacilities", success, this.staffId);

        return success;
    }

}
