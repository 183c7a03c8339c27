package com.mivolix.android.transitcheck.inspection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import app.util.Logger;

/**
 * Per-staff acknowledgement state of one agreement, kept in staff_agreements_info.
 * agreement_acknowledged=0 marks rows the user still has to accept. agreement_needs_update=1 marks
 * rows whose state still has to be sent.
 */
public class StaffAgreementInfo {

    private static final String TAG = "l";

    private Integer staffId = null;
    private Integer agreementId = null;
    private Integer agreementTypeCode = null;
    private Integer agreementVersion = null;
    private Integer agreementAcknowledged = null;
    private Integer agreementNeedsUpdate = null;
    private Long ackTs = null;
    private final SQLiteDatabase database;

    /**
     * Initializes a new instance of this class.
     *
     * @param database The SQLiteDatabase for this item.
     */
    private StaffAgreementInfo(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Initializes a new instance of this class from JSON data.
     *
     * @param database The SQLiteDatabase for this item.
     * @param json - JSON data specifying values to save.
     */
    public StaffAgreementInfo(SQLiteDatabase database, JSONObject json) {
        this.database = database;
        // Set some defaults in case they aren't provided
        staffId = json.optInt("staff_id".toUpperCase(Locale.US), -1);
        agreementId = json.optInt("agreement_id".toUpperCase(Locale.US), -1);
        agreementTypeCode = json.optInt("agreement_type_code".toUpperCase(Locale.US), -1);
        agreementVersion = json.optInt("agreement_version".toUpperCase(Locale.US), -1);
        agreementAcknowledged = json.optInt("agreement_acknowledged".toUpperCase(Locale.US), -1);
        // Rows built from JSON always start unflagged for sending and with a zero acknowledgement
        // time, whatever the JSON holds.
        agreementNeedsUpdate = 0;
        ackTs = 0L;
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
            int i = database.delete("staff_agreements_info", null, null);
            bSuccess = (i >= 0);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " clearAll", e.getMessage());
        }
        return bSuccess;
    }

    /**
     * Deletes all data in the database for this type for the specified user.
     *
     * @param database - The database object.
     * @param staffId The staffId of the user to remove.
     * @return True if successful, false if not.
     */
    public static boolean clearUser(SQLiteDatabase database, Integer staffId) {
        boolean bSuccess = false;

        try {
            // A null staffId throws inside the try, so it is logged and false is returned.
            int i = database.delete("staff_agreements_info", "staff_id=" + staffId.toString(), null);
            bSuccess = (i >= 0);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " clearUser", e.getMessage());
        }
        return bSuccess;
    }

    /**
     * Gets Staff Agreements that the given user has not yet accepted based on the flag.
     *
     * @param database - The database connection.
     * @param staffId - The staff ID of the user to find.
     * @return The agreements
     */
    public static StaffAgreementInfo[] getStaffAgreementsToAccept(SQLiteDatabase database, Integer staffId) {
        // Returns null rather than an empty array when nothing matches, when the database is
        // unusable, or when the query throws.
        StaffAgreementInfo[] items = null;
        // Matches only an acknowledged flag of exactly 0. A row stored with the JSON default of -1
        // is not returned.
        String sql = "select * from staff_agreements_info where staff_id=" + staffId.toString() + " and agreement_acknowledged=0";
        if (database.isOpen() && !database.isReadOnly()) {
            Cursor cursor = null;
            try {
                cursor = database.rawQuery(sql, null);

                if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                    // The array is sized from the row count, and the loop visits each row once, so
                    // the index stays in range.
                    items = new StaffAgreementInfo[cursor.getCount()];
                    int index = 0;
                    cursor.moveToFirst();
                    do {
                        items[index] = new StaffAgreementInfo(database);
                        items[index].setAgreementIdValue(cursor.getInt(cursor.getColumnIndex("agreement_id")));
                        items[index].setStaffId(cursor.getInt(cursor.getColumnIndex("staff_id")));
                        items[index].setAgreementTypeCodeValue(cursor.getInt(cursor.getColumnIndex("agreement_type_code")));
                        // Care about agreement versions?
                        items[index].setAgreementVersion(cursor.getInt(cursor.getColumnIndex("agreement_type_code")));
                        items[index].setAgreementAcknowledged(cursor.getInt(cursor.getColumnIndex("agreement_acknowledged")));
                        items[index].setAgreementNeedsUpdate(cursor.getInt(cursor.getColumnIndex("agreement_needs_update")));
                        items[index].setAckTs(cursor.getLong(cursor.getColumnIndex("ack_ts")));
                        index++;
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG + " getStaffAgreementsToAccept", e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            Logger.logFatal(TAG + " getStaffAgreementsToAccept", "DB is closed or Read-Only.");
        }

        return items;
    }

    /**
     * Gets Staff Agreements for the given user that need to be sent to the server based on the needs-update flag.
     *
     * @param database - The database connection.
     * @param staffId - The staff ID of the user to find.
     * @return The agreements
     */
    public static StaffAgreementInfo[] getStaffAgreementsToSend(SQLiteDatabase database, Integer staffId) {
        StaffAgreementInfo[] items = null;
        // Matches only a needs-update flag of exactly 1.
        String sql = "select * from staff_agreements_info where staff_id=" + staffId.toString() + " and agreement_needs_update=1";
        if (database.isOpen() && !database.isReadOnly()) {
            Cursor cursor = null;
            try {
                cursor = database.rawQuery(sql, null);

                if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                    items = new StaffAgreementInfo[cursor.getCount()];
                    int index = 0;
                    cursor.moveToFirst();
                    do {
                        items[index] = new StaffAgreementInfo(database);
                        items[index].setAgreementIdValue(cursor.getInt(cursor.getColumnIndex("agreement_id")));
                        items[index].setStaffId(cursor.getInt(cursor.getColumnIndex("staff_id")));
                        items[index].setAgreementTypeCodeValue(cursor.getInt(cursor.getColumnIndex("agreement_type_code")));
                        // Care about agreement versions?
                        items[index].setAgreementVersion(cursor.getInt(cursor.getColumnIndex("agreement_type_code")));
                        items[index].setAgreementAcknowledged(cursor.getInt(cursor.getColumnIndex("agreement_acknowledged")));
                        items[index].setAgreementNeedsUpdate(cursor.getInt(cursor.getColumnIndex("agreement_needs_update")));
                        items[index].setAckTs(cursor.getLong(cursor.getColumnIndex("ack_ts")));
                        index++;
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG + " getStaffAgreementsToSend", e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            Logger.logFatal(TAG + " getStaffAgreementsToSend", "DB is closed or Read-Only.");
        }

        return items;
    }

    /**
     * Gets the staff IDs of users with agreements that need to be sent to the server based on the needs-update flag.
     *
     * @param database - The database connection.
     * @return The staff IDs
     */
    public static ArrayList<Integer> getUserStaffAgreementsNeedToSend(SQLiteDatabase database) {
        ArrayList<Integer> items = null;
        // Adds one entry per flagged row, so a staff ID appears once for each flagged agreement.
        // Returns null when there are none.
        String sql = "select * from staff_agreements_info where agreement_needs_update=1";
        if (database.isOpen() && !database.isReadOnly()) {
            Cursor cursor = null;
            try {
                cursor = database.rawQuery(sql, null);

                if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                    items = new ArrayList<Integer>();
                    cursor.moveToFirst();
                    do {
                        items.add(cursor.getInt(cursor.getColumnIndex("staff_id")));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG + " getUserStaffAgreementsNeedToSend", e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            Logger.logFatal(TAG + " getUserStaffAgreementsNeedToSend", "DB is closed or Read-Only.");
        }

        return items;
    }

    /**
     * Updates a staff agreement for a user, updating the acknowledged flag.
     *
     * @param database - The database connection.
     * @param staffId - The staff ID to find.
     * @param agreementId - The agreement type code of the agreement to modify.
     * @param acknowledged - The new value for acknowledged.
     * @param ackTs - The new acknowledgement timestamp.
     * @param needsUpdate - The new value for needs_update.
     */
    public static void updateAcknowledgement(SQLiteDatabase database, Integer staffId, Integer agreementId, Integer acknowledged, long ackTs, Integer needsUpdate) {
        // Matches on staff and agreement_type_code. The agreementId argument carries the type
        // code, as the parameter doc states.
        String whereClause = "staff_id=" + staffId.toString() + " and agreement_type_code=" + agreementId.toString();
        if (database != null && database.isOpen() && !database.isReadOnly()) {
            try {
                ContentValues record = new ContentValues();
                record.put("agreement_acknowledged", acknowledged);
                record.put("agreement_needs_update", needsUpdate);
                record.put("ack_ts", ackTs);
                int count = database.update("staff_agreements_info", record, whereClause, null);
                // Zero matched rows are raised as UpdateException, so they go through the same
                // Crashlytics and log path as a database error.
                if (count < 1) {
                    Logger.logFatal(TAG + " StaffAgreementsInfo updateRow", "Unable to update row");
                    throw new UpdateException("Unable to update item");
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG + " StaffAgreementsInfo updateRow", e.getMessage());
                // Every failure ends here without being rethrown. A closed or read-only database
                // skips the update silently, so the caller gets no signal either way.
                return;
            }
        }
    }

    /**
     * Updates a staff agreement for a user, updating the acknowledged flag.
     *
     * @param database - The database connection.
     * @param staffId - The staff ID to find.
     * @param agreementId - The agreement ID to modify.
     * @param acknowledged - The new value for acknowledged.
     * @param needsUpdate - The new value for needs_update.
     * @return Whether the update succeeded or not
     */
    public static boolean updateAgreementStatus(SQLiteDatabase database, Integer staffId, Integer agreementId, Integer acknowledged, Integer needsUpdate) {
        // Matches on agreement_id and leaves ack_ts as it is.
        String whereClause = "staff_id=" + staffId.toString() + " and agreement_id=" + agreementId.toString();
        if (database != null && database.isOpen() && !database.isReadOnly()) {
            try {
                ContentValues record = new ContentValues();
                record.put("agreement_acknowledged", acknowledged);
                record.put("agreement_needs_update", needsUpdate);
                int count = database.update("staff_agreements_info", record, whereClause, null);
                // Zero changed rows return false, the same result as a database error or an
                // unusable database.
                if (count < 1) {
                    throw new UpdateException("Unable to update item");
                }
                return true;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG + " updateRow", e.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * Gets the agreement acknowledged flag.
     *
     * @return The agreement acknowledged flag.
     */
    public synchronized Integer getAgreementAcknowledged() {
        return this.agreementAcknowledged;
    }

    /**
     * Gets the agreement ID
     *
     * @return The agreement ID.
     */
    public synchronized Integer getAgreementId() {
        return this.agreementId;
    }

    /**
     * Gets the agreement type code
     *
     * @return The agreement type code.
     */
    public synchronized Integer getAgreementTypeCode() {
        return this.agreementTypeCode;
    }

    /**
     * Gets the ID of the staff member this item belongs to.
     *
     * @return The ID of the assigned staff member.
     */
    public synchronized Integer getStaffId() {
        return this.staffId;
    }

    /**
     * Gets the timestamp when the agreement was acknowledged.
     *
     * @return The timestamp when the agreement was acknowledged.
     */
    public synchronized Long getAckTs() {
        return this.ackTs;
    }

    /**
     * Sets the agreement acknowledged flag
     *
     * @param agreementAcknowledged The flag for this.
     */
    public synchronized void setAgreementAcknowledged(Integer agreementAcknowledged) {
        this.agreementAcknowledged = agreementAcknowledged;
    }

    /**
     * Sets the agreement ID.
     *
     * @param agreementId - The ID for this agreement.
     */
    public synchronized void setAgreementIdValue(Integer agreementId) {
        this.agreementId = agreementId;
    }

    /**
     * Sets the agreement needs update flag
     *
     * @param agreementNeedsUpdate The flag for this.
     */
    public synchronized void setAgreementNeedsUpdate(Integer agreementNeedsUpdate) {
        this.agreementNeedsUpdate = agreementNeedsUpdate;
    }

    /**
     * Sets the agreement type code
     *
     * @param agreementTypeCode The agreement type code.
     */
    public synchronized void setAgreementTypeCodeValue(Integer agreementTypeCode) {
        this.agreementTypeCode = agreementTypeCode;
    }

    /**
     * Sets the agreement version
     *
     * @param agreementVersion The agreement version.
     */
    public synchronized void setAgreementVersion(int agreementVersion) {
        this.agreementVersion = agreementVersion;
    }

    /**
     * Sets the ID of the staff member this item belongs to.
     *
     * @param staffId The staff ID.
     */
    public synchronized void setStaffId(Integer staffId) {
        this.staffId = staffId;
    }

    /**
     * Sets the timestamp when the agreement was acknowledged.
     *
     * @param ackTs The timestamp of when the agreement was acknowledged.
     */
    public synchronized void setAckTs(Long ackTs) {
        this.ackTs = ackTs;
    }

    /**
     * Stores this item in the database.
     *
     * @return True if stored or the database is not writable, false if not.
     */
    public Boolean store() {
        boolean success = false;

        if (database == null || !database.isOpen() || database.isReadOnly()) {
            // A missing, closed or read-only database counts as success without writing anything.
            success = true;
        } else {
            try {
                ContentValues record = new ContentValues();
                // Only a positive staff ID is written, so the -1 default from JSON leaves success
                // false.
                if (this.staffId != null && this.staffId > 0) {
                    record.put("staff_id", this.staffId);
                    record.put("agreement_id", this.agreementId);
                    record.put("agreement_type_code", this.agreementTypeCode);
                    record.put("agreement_version", this.agreementVersion);
                    record.put("agreement_acknowledged", this.agreementAcknowledged);
                    record.put("agreement_needs_update", this.agreementNeedsUpdate);
                    // CONFLICT_IGNORE returns -1 when a constraint rejects the row. The fallback
                    // then updates the row for this staff ID and agreement ID, and success needs
                    // either the insert or at least one updated row.
                    long returnValue = database.insertWithOnConflict("staff_agreements_info", null, record, SQLiteDatabase.CONFLICT_IGNORE);
                    success = (-1 != returnValue) || database.update("staff_agreements_info", record, "staff_id=" + this.staffId + " and agreement_id=?", new String[]{String.valueOf(this.agreementId)}) > 0;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG + " StaffAgreementsInfo storeRow", e.getMessage());
            }
        }

        Logger.logStoreResult(TAG + " StaffAgreementsInfo", success, this.staffId);

        return success;
    }

    /**
     * An exception that indicates something went wrong while updating this item.
     */
    public static class UpdateException extends Exception {
        UpdateException(String message) {
            super(message);
        }
    }
}
