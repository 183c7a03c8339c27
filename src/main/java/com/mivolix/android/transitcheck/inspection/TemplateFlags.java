/*
 * Persists per-template flag rows in the template_flags table, keyed by template id and flag code,
 * each with an abbreviation and an integer value. Static helpers clear or delete rows, import one
 * flag from a JSON object, and read flags back either as a full array or by template id and
 * abbreviation. Instances are built only inside this class: fromJson and getAll fill the four
 * fields through setters, and fromJson then calls store, which inserts the row or updates the one
 * already present. Exceptions from the database calls are recorded to Crashlytics and the log and
 * become false, -1 or null results.
 */
package com.mivolix.android.transitcheck.inspection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;

import app.util.Logger;

import java.util.Locale;

import org.json.JSONObject;

public class TemplateFlags {
    private static final String TAG = "v";

    /**
     * Set once by the private constructor, so store() always writes to the connection the instance
     * was created with.
     */
    private final SQLiteDatabase database;

    /**
     * Fields stay null until a setter runs; store() writes nothing unless templateId and flagCode
     * are both set and positive.
     */
    private Integer templateId = null;
    private Integer flagCode = null;
    private String flagAbbr = null;
    private Integer flagValue = null;


    private TemplateFlags(SQLiteDatabase db) {
        this.database = db;
    }

    public static boolean clearAll(SQLiteDatabase db) {
        boolean ok = false;
        try{
            // The where clause "1" matches every row, and delete returns a row count that is never
            // negative, so ok is false only when an exception was caught.
            if (db.delete("template_flags", "1", null) >= 0) {
                ok = true;
            }
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TemplateFlags clearAll", e.getMessage());
        }
        return ok;
    }

    public static boolean deleteByTemplateId(Integer templateId){
        boolean ok = false;
        // Works on the application's backup database, not on a caller-supplied connection.
        SQLiteDatabase db = AppReve.getInstance().getBackupDatabase();
        // templateId must be non-null: toString runs before the try block, so a null throws to the
        // caller instead of returning false.
        String whereClause = "template_id=" + templateId.toString();

        try{
            if(db.delete("template_flags", whereClause, null) >= 0)
                ok = true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TemplateFlags clearAll", e.getMessage());
        }
        return ok;
    }

    public static boolean fromJson(SQLiteDatabase db, int templateId, JSONObject json) {
        boolean ok = false;
        try {
            // A null object yields false without touching the database.
            if (json != null) {
                TemplateFlags tf = new TemplateFlags(db);
                tf.setTemplateId(templateId);
                // Keys are looked up in upper case, e.g. FLAG_CODE; a missing code or value
                // becomes 0 and a missing abbreviation an empty string, and a code of 0 makes
                // store() skip the row and return false.
                tf.setFlagCode(json.optInt("flag_code".toUpperCase(Locale.US), 0));
                tf.setFlagAbbr(json.optString("flag_abbr".toUpperCase(Locale.US), ""));
                tf.setFlagValue(json.optInt("flag_value".toUpperCase(Locale.US), 0));
                ok = tf.store();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TemplateFlags fromJson", e.getMessage());
        }
        return ok;
    }

    public static TemplateFlags[] getAll(SQLiteDatabase db) {
        TemplateFlags[] tfs = null;
        Cursor cursor = null;

        // Reads only from an open, writable connection; otherwise the result is null and a fatal
        // log entry is written.
        if (db.isOpen() && !db.isReadOnly()) {
            try {
                cursor = db.rawQuery("select template_id as temp_id, flag_code as flag_code, " +
                        "flag_value as flag_value, flag_abbr as flag_abbr from template_flags;", null);
                // With no rows tfs stays null, so callers get null for an empty table as well as
                // for errors.
                if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                    // The array is sized from the row count, and i advances once per row, so every
                    // slot is filled in cursor order.
                    tfs = new TemplateFlags[cursor.getCount()];
                    cursor.moveToFirst();
                    int i = 0;
                    do {

                        int temp_id = cursor.getInt(cursor.getColumnIndex("temp_id"));
                        int flagCode = cursor.getInt(cursor.getColumnIndex("flag_code"));
                        int flagValue = cursor.getInt(cursor.getColumnIndex("flag_value"));
                        String flagAbbr = cursor.getString(cursor.getColumnIndex("flag_abbr"));

                        TemplateFlags tf = new TemplateFlags(db);

                        tf.setTemplateId(temp_id);
                        tf.setFlagCode(flagCode);
                        tf.setFlagValue(flagValue);
                        tf.setFlagAbbr(flagAbbr);
                        tfs[i] = tf;
                        i++;
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG + " getAll", e.getMessage());
            } finally {
                if (cursor != null) cursor.close();
            }
        } else
            Logger.logFatal(TAG + " getAll", "DB is closed or Read-Only.");
        return tfs;
    }

    public static int getFlagValue(SQLiteDatabase db, int templateId, String flagAbbr){
        // -1 is returned when no row matches or the query fails, which cannot be told apart from a
        // stored value of -1.
        int val = -1;
        Cursor cursor = null;
        try{
            cursor = db.rawQuery("select flag_value as val from template_flags where template_id="+ templateId + " and flag_abbr=?",
                    new String[]{String.valueOf(flagAbbr)});
            if(cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                // Only the first row is read if several share this template id and abbreviation.
                cursor.moveToFirst();
                val = cursor.getInt(cursor.getColumnIndex("val"));
            }

        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TemplateFlags hasFlag", e.getMessage());
        }finally {
            if(cursor != null)
                cursor.close();
        }

        return val;
    }

    public static boolean hasFlag(SQLiteDatabase db, int templateId, String flagAbbr) {
        boolean hasFlag = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select flag_value as val from template_flags where template_id="+ templateId +" and flag_abbr=?",
                    new String[]{String.valueOf(flagAbbr)});
            if(cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int val = cursor.getInt(cursor.getColumnIndex("val"));
                // A flag counts as present only when its stored value is positive; a value of 0 or
                // below, or no row at all, gives false.
                hasFlag = val > 0;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TemplateFlags hasFlag", e.getMessage());
        } finally {
            if(cursor != null)
                cursor.close();
        }
        return hasFlag;
    }

    public Integer getTemplateId() {
        return templateId;
    }

    public Integer getFlagCode() {
        return flagCode;
    }

    public void setFlagAbbr(String flagAbbr) {
        this.flagAbbr = flagAbbr;
    }

    public void setFlagCode(Integer flagCode) {
        this.flagCode = flagCode;
    }

    public void setFlagValue(Integer flagValue) {
        this.flagValue = flagValue;
    }

    public void setTemplateId(Integer templateId) {
        this.templateId = templateId;
    }

    public Boolean store(){
        boolean ok = false;

        // An unavailable database counts as success without storing anything
        if(database == null || !database.isOpen() || database.isReadOnly()){
            ok = true;
        } else {
            try{
                ContentValues cv = new ContentValues();
                // Rows without a positive template id and flag code are not written and ok stays
                // false; e.g. templateId 7 with flagCode 0 is rejected.
                if(templateId != null && templateId > 0 && flagCode != null && flagCode > 0){
                    cv.put("template_id", templateId);
                    cv.put("flag_code", flagCode);
                    cv.put("flag_abbr", flagAbbr);
                    cv.put("flag_value", flagValue);
                    // CONFLICT_IGNORE makes the insert return -1 when a constraint blocks it; the
                    // row matching both keys is then updated, e.g. template 7 and code 3 give the
                    // where clause template_id=7 AND flag_code=3, and if no row changes ok stays
                    // false.
                    if(-1 != database.insertWithOnConflict("template_flags",null,cv, SQLiteDatabase.CONFLICT_IGNORE))
                        ok = true;
                    else if(database.update("template_flags", cv, "template_id="+templateId + " AND flag_code="+flagCode, null) > 0)
                        ok = true;
                }

            }catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG + " TemplateFlags storeRow", e.getMessage());
            }
        }
        Logger.logStoreResult(TAG +" TemplateFlags", ok, templateId);
        return ok;
    }
}
