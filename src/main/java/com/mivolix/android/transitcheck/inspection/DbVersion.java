/*
 * Keeps one row per object name in the db_versions table, each row holding a date string and a
 * count for that name. The public constructor fills in a row's values, and storeRow writes it: it
 * inserts first and updates the row with the same name when the insert is ignored. getByObjectName
 * reads a row back into a new instance, and clearAll empties the table. Every database error is
 * recorded to Crashlytics and logged, then turned into a false or null result rather than thrown.
 */
package com.mivolix.android.transitcheck.inspection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DbVersion {

    private static final String TABLE_DB_VERSIONS = "db_versions";
    private static final String FIELD_OBJECT_NAME = "object_name";
    private static final String FIELD_OBJECT_DATE = "object_date";
    private static final String FIELD_OBJECT_COUNT = "object_count";

    /**
     * Handle that storeRow writes through. It is set once at construction and must be open and
     * writable for a store to succeed.
     */
    private final SQLiteDatabase database;

    private String objectName = null;
    private String objectDate = null;
    private Integer objectCount = null;


    /**
     * Used only by getByObjectName, which fills the three values from the cursor through the
     * private setters.
     */
    private DbVersion(SQLiteDatabase database) {
        this.database = database;
    }

    public DbVersion(SQLiteDatabase database, String objectName, String objectDate, int objectCount) {
        this.database = database;
        this.objectName = objectName;
        this.objectDate = objectDate;
        this.objectCount = objectCount;
    }

    public static boolean clearAll(SQLiteDatabase db) {
        boolean result = false;
        try {
            // delete with a null where clause removes every row and returns how many it removed,
            // which is zero or more, so the result is true unless the call throws.
            if (db.delete(TABLE_DB_VERSIONS, null, null) >= 0) {
                result = true;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG + " clearAll", ex.getMessage());
        }

        return result;
    }

    // GET
    private static final String TAG = "b";
    public static final String INSPECTION_TYPES_TABLE = "mde_inspection_types".toUpperCase(Locale.US);
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

    /**
     * Returns null when no row matches or when the query throws. With several matches, only the
     * first row the cursor yields is read.
     */
    public static DbVersion getByObjectName(SQLiteDatabase db, String objectName) {
        DbVersion dbVersion = null;

        String sql = "select * from db_versions where " + DbVersion.FIELD_OBJECT_NAME + "=?";

        Cursor cursor = null;
        try {
            // String.valueOf turns a null name into the text "null", so a null argument looks up a
            // row whose name is that literal text.
            cursor = db.rawQuery(sql, new String[]{String.valueOf(objectName)});
            if (cursor != null && !cursor.isClosed()) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    dbVersion = new DbVersion(db);
                    dbVersion.setObjectName(cursor.getString(cursor.getColumnIndex(FIELD_OBJECT_NAME)));
                    dbVersion.setObjectDate(cursor.getString(cursor.getColumnIndex(FIELD_OBJECT_DATE)));
                    dbVersion.setObjectCount(cursor.getInt(cursor.getColumnIndex(FIELD_OBJECT_COUNT)));
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG + " get", ex.getMessage());
        } finally {
            // Closing in finally releases the cursor on both the success path and the exception
            // path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return dbVersion;
    }


    // Setters
    private void setObjectCount(Integer objectCount) {
        this.objectCount = objectCount;
    }

    private void setObjectDate(String objectDate) {
        this.objectDate = objectDate;
    }

    private void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    // Getters
    public Integer getObjectCount() {
        return objectCount;
    }

    public String getObjectDate() {
        return objectDate;
    }

    /**
     * Returns false without touching the table when the handle is null, closed or read-only. The
     * outcome and object name are logged in every case.
     */
    public Boolean storeRow() {
        boolean storeSuccess = false;

        if (database != null && database.isOpen() && !database.isReadOnly()) {
            try {
                ContentValues content = new ContentValues();
                content.put(FIELD_OBJECT_NAME, objectName);
                content.put(FIELD_OBJECT_DATE, objectDate);
                content.put(FIELD_OBJECT_COUNT, objectCount);

                // With CONFLICT_IGNORE, a clash on a table constraint gives -1 instead of an
                // exception, and that -1 is taken to mean the row already exists. For example,
                // when name X is stored twice, the second insert returns -1 and the update below
                // rewrites X's date and count.
                long row = database.insertWithOnConflict(TABLE_DB_VERSIONS, null,
                        content, SQLiteDatabase.CONFLICT_IGNORE);
                if (row == -1) { //existed already
                    // do update
                    String where = FIELD_OBJECT_NAME + "=?";
                    long recordsAffected = database.update(TABLE_DB_VERSIONS,
                            content, where, new String[]{String.valueOf(objectName)});
                    // If zero rows are updated, storeSuccess stays false, as when the insert
                    // returned -1 but no row with this name was there to update.
                    if (recordsAffected > 0) {
                        Logger.logDebug(TAG, "Update Succeeded: " + FIELD_OBJECT_NAME + "='" + objectName + "'");
                        storeSuccess = true;
                    }
                }
                else{
                    storeSuccess = true;
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(TAG + " storeRow", ex.getMessage());
            }
        }
        else{
            storeSuccess = false;
        }
        Logger.logStoreResultText(TAG + "dbVersion", storeSuccess, objectName);
        return storeSuccess;
    }
}
