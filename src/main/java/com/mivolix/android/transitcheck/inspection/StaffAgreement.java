package com.mivolix.android.transitcheck.inspection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.Logger;

/**
 * One row of staff_agreements. Rows are looked up by agreement type code, and each instance keeps
 * the database it was read from or will be stored to.
 */
public class StaffAgreement {

    private static final String TAG = "k";

    private Integer agreementId = null;
    private Integer agreementTypeCode = null;
    private String agreementText = null;
    private final SQLiteDatabase database;

    /**
     * Initializes a new instance of this class.
     *
     * @param database The SQLiteDatabase for this item.
     */
    public StaffAgreement(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Determines whether or not the stored agreement needs to be updated
     *
     * @param database         The database connection.
     * @param agreementId      The ID of the Agreement to check.
     * @param agreementTypeCode The agreement type code to check for
     * @return A value indicating whether or not the agreement needs to be updated.
     */
    public static Boolean needsUpdate(SQLiteDatabase database, Integer agreementId, Integer agreementTypeCode) {
        // A null type code throws here, before the try, so the exception reaches the caller. A
        // null agreementId fails inside the loop and is logged, and the result stays true.
        String sql = "select * from staff_agreements where agreement_type_code=" + agreementTypeCode.toString();
        // Starts as true, so an empty result, a closed or read-only database, or a failed query
        // all report that an update is needed.
        boolean needsUpdate = true;
        if (database.isOpen() && !database.isReadOnly()) {
            Cursor cursor = null;
            try {
                cursor = database.rawQuery(sql, null);
                if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        Integer checkVal = cursor.getInt(cursor.getColumnIndex("agreement_id"));
                        // A type counts as current when any stored row of that type has an ID at
                        // or above the one asked about. With stored IDs 3 and 7, asking for 5
                        // gives false and asking for 8 gives true.
                        if (checkVal >= agreementId) {
                            needsUpdate = false;
                            break;
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG + " agreementNeedsToBeUpdated", e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return needsUpdate;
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
            int i = database.delete("staff_agreements", null, null);
            // A null where clause removes every row. Any count, including zero for an empty table,
            // counts as success. Only an exception gives false.
            bSuccess = (i >= 0);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + "StaffAgreements clearAll", e.getMessage());
        }
        return bSuccess;
    }

    /**
     * Gets the agreement by agreementTypeCode from the database.
     *
     * @param database - The database connection.
     * @param agreementTypeCode - The agreement type code of the agreement.
     * @return The staff agreement.
     */
    public static StaffAgreement getAgreement(SQLiteDatabase database, Integer agreementTypeCode) {
        // Stays null when no row matches, when the database is closed or read-only, or when the
        // query throws.
        StaffAgreement item = null;
        String sql = "select * from staff_agreements where agreement_type_code=" + agreementTypeCode.toString();
        if (database.isOpen() && !database.isReadOnly()) {
            Cursor cursor = null;
            try {
                cursor = database.rawQuery(sql, null);

                if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // If several rows share the type code, each one replaces the previous item, so
                    // the last row read is returned.
                    do {
                        item = new StaffAgreement(database);

                        int agreementId = cursor.getInt(cursor.getColumnIndex("agreement_id"));
                        item.setAgreementId(agreementId);
                        int typeCode = cursor.getInt(cursor.getColumnIndex("agreement_type_code"));
                        item.setAgreementTypeCode(typeCode);
                        String agreementText = cursor.getString(cursor.getColumnIndex("agreement"));
                        item.setAgreementText(agreementText);

                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG + " getAgreement", e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            Logger.logFatal(TAG + " getAgreement", "DB is closed or Read-Only.");
        }

        return item;
    }

    /**
     * Gets the agreement text.
     *
     * @return The agreement text.
     */
    public synchronized String getAgreementText() {
        return this.agreementText;
    }

    /**
     * Sets the agreement text.
     *
     * @param agreementText The text of this agreement.
     */
    public synchronized void setAgreementText(String agreementText) {
        this.agreementText = agreementText;
    }

    /**
     * Sets the agreement ID.
     *
     * @param agreementId - The ID for this agreement.
     */
    public synchronized void setAgreementId(Integer agreementId) {
        this.agreementId = agreementId;
    }

    /**
     * Sets the agreement type code.
     *
     * @param agreementTypeCode - The code for this agreement.
     */
    public synchronized void setAgreementTypeCode(Integer agreementTypeCode) {
        this.agreementTypeCode = agreementTypeCode;
    }

    /**
     * Stores this item in the database.
     *
     * @return True if stored, false if not.
     */
    public Boolean store() {
        boolean success = false;

        if (database == null || !database.isOpen() || database.isReadOnly()) {
            // A missing, closed or read-only database is reported as a failure.
            success = false;
        } else {
            try {
                ContentValues record = new ContentValues();
                // Only a positive ID is written. A null or zero ID touches nothing and leaves
                // success false.
                if (this.agreementId != null && this.agreementId > 0) {
                    record.put("agreement_id", this.agreementId);
                    record.put("agreement_type_code", this.agreementTypeCode);
                    record.put("agreement", this.agreementText);
                    long returnValue = database.insertWithOnConflict("staff_agreements", null, record, SQLiteDatabase.CONFLICT_REPLACE);
                    // CONFLICT_REPLACE deletes a conflicting row and inserts this one. The update
                    // by type code runs only when that insert returns -1, and it succeeds only if
                    // at least one row changed.
                    success = (returnValue != -1) || database.update("staff_agreements", record, "agreement_type_code=" + this.agreementTypeCode, null) > 0;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG + " StaffAgreements storeRow", e.getMessage());
            }
        }

        Logger.logStoreResult(TAG + " StaffAgreements", success, this.agreementId);

        return success;
    }
}
