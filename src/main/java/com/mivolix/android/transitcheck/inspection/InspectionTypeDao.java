/*
 * Reads and clears rows of the mde_inspection_types table and holds one inspection type's code,
 * name and version. getAll builds a map keyed by code, filling each instance through the private
 * constructor. An instance made with the public constructor starts at code -1, an empty name and
 * version -1, and loadType fills it. Exceptions raised by the queries are sent to Crashlytics and
 * Logger.logFatal and become a false, null or -1 result instead of propagating. getRowCount
 * queries the database returned by AppReve.getInstance2().getBackupDatabase(), not one passed in.
 */
package com.mivolix.android.transitcheck.inspection;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;

import app.util.Logger;

import java.util.HashMap;

/**
 * DAO class for inspection types
 */

public class InspectionTypeDao {
    private static final String logTag = "g";
    private final SQLiteDatabase database;
    private Integer typeCode;
    private String typeName;
    private Integer typeVersion;

    /**
     * The placeholders -1, "" and -1 stay in place until a loadType call finds a matching row.
     */
    public InspectionTypeDao(SQLiteDatabase database){
        typeCode = -1;
        typeName = "";
        typeVersion = -1;
        this.database = database;
    }
    private InspectionTypeDao(SQLiteDatabase database, int code, String abbr, String name, Integer version) {
        this.typeCode = code;
        this.typeName = name;
        this.typeVersion = version;
        this.database = database;
    }

    public static boolean clearAll(SQLiteDatabase db) {
        boolean result = false;

        try {
            // A null where clause deletes every row, and delete returns the removed count. Any
            // count, including 0 for an empty table, gives true, so only an exception gives false.
            result = db.delete("mde_inspection_types", null, null) >= 0;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(logTag + " clearAll", e.getMessage());
        }

        return result;
    }

    public static HashMap<Integer, InspectionTypeDao> getAll(SQLiteDatabase db) {
        String query = "select inspection_type_code as code, inspection_type_abbr as abbr, record_version_num as version, inspection_type_name as name from mde_inspection_types;";
        HashMap<Integer, InspectionTypeDao> types = null;
        Cursor cursor = null;
        // A closed or read-only database skips the query, logs the condition and returns null.
        if (db.isOpen() && !db.isReadOnly()) {
            try {
                cursor = db.rawQuery(query, null);
                // With no rows, types is never created, so callers get null rather than an empty
                // map.
                if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                    types = new HashMap<>();
                    cursor.moveToFirst();

                    do {
                        int code = cursor.getInt(cursor.getColumnIndex("code"));
                        String abbr = cursor.getString(cursor.getColumnIndex("abbr"));
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        int version = cursor.getInt(cursor.getColumnIndex("version"));
                        InspectionTypeDao type = new InspectionTypeDao(db, code, abbr, name, version);
                        // A later row with the same code overwrites the earlier one. If a read
                        // fails partway through, the map built so far is returned.
                        types.put(code, type);
                    } while(cursor.moveToNext());
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(logTag + " getAll", e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }
        } else {
            Logger.logFatal(logTag + " getAll", "DB is closed or Read-Only.");
        }

        return types;
    }

    public static int getRowCount() {
        String query = "select count(*) as cnt from mde_inspection_types";
        int count = -1;
        SQLiteDatabase db = AppReve.getInstance2().getBackupDatabase();
        // count stays -1 when the database is closed, the query yields no row or it throws, which
        // keeps failure apart from an empty table's count of 0.
        if (db.isOpen()) {
            Cursor cursor = null;

            try {
                cursor = db.rawQuery(query, null);
                if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    count = cursor.getInt(cursor.getColumnIndex("cnt"));
                    cursor.close();
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(" InspectionTypes GetRowCount", e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }
        }

        return count;
    }

    public Integer getTypeCode() {
        return this.typeCode;
    }

    public String getTypeName() {
        return this.typeName;
    }

    public Integer getTypeVersion() {
        return this.typeVersion;
    }

    public Boolean loadType(Integer code) {
        Boolean result = false;
        // code is turned into text before the try, so a null code throws to the caller. For
        // example, code 5 gives a query ending in inspection_type_code=5;.
        String query = "select inspection_type_code as code, inspection_type_abbr as abbr, record_version_num as version, inspection_type_name as name from mde_inspection_types where inspection_type_code=" + code.toString() + ";";
        Cursor cursor = null;

        try {
            cursor = this.database.rawQuery(query, null);
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                // Only the first matching row is read. When none matches, result stays false and
                // the fields keep their earlier values.
                cursor.moveToFirst();
                this.typeCode = cursor.getInt(cursor.getColumnIndex("code"));
                cursor.getString(cursor.getColumnIndex("abbr"));
                this.typeName = cursor.getString(cursor.getColumnIndex("name"));
                this.typeVersion = cursor.getInt(cursor.getColumnIndex("version"));
                result = true;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(logTag + " loadType", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

        return result;
    }
}
