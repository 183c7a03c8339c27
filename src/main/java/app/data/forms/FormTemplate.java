/*
 * Maps rows of the form_templates table (a template's id, name, description, JSON body,
 * last-update timestamp and version number) to FormTemplate objects and back. Static readers take
 * a database handle, run a select, and build instances through the private constructor and private
 * setters. The objects they return therefore carry no database, and their store returns false.
 * Objects built with the public constructor keep their handle and write themselves with store,
 * which inserts and falls back to an update by template_id. Query failures are recorded to
 * Crashlytics and logged instead of thrown, and each reader returns a default value in that case.
 */
package app.data.forms;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.core.TransitCheckApplication;
import app.util.Logger;
import app.util.DateUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * DB Table for Forms' JSON
 */

public class FormTemplate {
    private static final String TAG = "g";
    /**
     * Handle that store writes through. Only the public constructor sets it, so instances built by
     * the static readers keep it null and their store returns false.
     */
    private SQLiteDatabase database = null;
    private Integer formId;
    private String formName;
    private String formDesc;
    private String formJson;
    /**
     * Kept as the raw stored string; isFormNeedsToBeUpdated parses it with DateUtils.parseDefault
     * only when comparing.
     */
    private String lastUpdateTs;
    private Integer recordVersionNum;

    /**
     * Used only by the static readers, which fill every field through the private setters after
     * construction.
     */
    private FormTemplate() {
        formId = null;
        formName = null;
        formDesc = null;
        formJson = null;
        lastUpdateTs = null;
        recordVersionNum = null;
    }

    /**
     * Builds a template meant to be written with store; the given database is kept for that call.
     */
    public FormTemplate(SQLiteDatabase database, Integer formId, String formName, String formDesc,
                        String formJson, String lastUpdatedTs, Integer recordVersionNum) {
        this.database = database;
        this.formId = formId;
        this.formName = formName;
        this.formDesc = formDesc;
        this.formJson = formJson;
        this.lastUpdateTs = lastUpdatedTs;
        this.recordVersionNum = recordVersionNum;
    }

    /**
     * Deletes every row in form_templates. Any non-negative count, including zero on an empty
     * table, counts as success, so false comes only from a thrown exception.
     */
    public static boolean clearAll(SQLiteDatabase database) {
        boolean result = false;
        try {
            if (database.delete("form_templates", null, null) >= 0) {
                result = true;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " clearAll", e.getMessage());
        }

        return result;
    }

    /**
     * Returns true only when at least one row with this template_id was removed. A null formId
     * throws inside the try, so the exception is recorded and the method returns false.
     */
    public static boolean deleteFormTemplate(SQLiteDatabase database, Integer formId) {
        boolean result = false;
        try {
            if (database.delete("form_templates", "template_id=" +
                    formId.toString(), null) > 0) {
                result = true;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " deleteFormTemplate", e.getMessage());
        }

        return result;
    }

    /**
     * Reads every row into a new FormTemplate in cursor order. The list is empty when the table is
     * empty, the database is closed or read-only, or the query fails before the first row is
     * added; a failure partway through keeps the rows read so far.
     */
    public static List<FormTemplate> getAllFormTemplates(SQLiteDatabase database) {
        Cursor cursor = null;
        List<FormTemplate> forms = new ArrayList<>();
        String selectQuery = "select * from form_templates";

        if (!database.isOpen() || database.isReadOnly()) {
            Log.d(TAG, "DB is closed or Read-Only.");
            return forms;
        }

        try {
            cursor = database.rawQuery(selectQuery, null);

            // The count check guards moveToFirst, so the do-while body, which reads before
            // advancing, never runs on an empty cursor.
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {
                    FormTemplate form = new FormTemplate();
                    form.setFormId(cursor.getInt(cursor.getColumnIndex("template_id")));
                    form.setFormName(cursor.getString(cursor.getColumnIndex("form_name")));
                    form.setFormDesc(cursor.getString(cursor.getColumnIndex("form_desc")));
                    form.setFormJson(cursor.getString(cursor.getColumnIndex("form_json")));
                    form.setLastUpdateTs(cursor.getString(cursor.getColumnIndex("form_last_update_ts")));
                    form.setRecordVersionNum(cursor.getInt(cursor.getColumnIndex("record_version_num")));
                    forms.add(form);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " getAllFormTemplates", e.getMessage());
        } finally {
            // Closing in finally releases the cursor on both the normal and the exception path.
            if (cursor != null) cursor.close();
        }

        return forms;
    }

    /**
     * Same read as getAllFormTemplates, keyed by template_id; if two rows share an id, the later
     * one replaces the earlier in the map.
     */
    public static HashMap<Integer, FormTemplate> getAllFormTemplatesMap(SQLiteDatabase database) {
        Cursor cursor = null;
        HashMap<Integer, FormTemplate> formsMap = new HashMap<>();
        String selectQuery = "select * from form_templates";

        if (!database.isOpen() || database.isReadOnly()) {
            Log.d(TAG, "DB is closed or Read-Only.");
            return formsMap;
        }

        try {
            cursor = database.rawQuery(selectQuery, null);

            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {
                    FormTemplate form = new FormTemplate();
                    int formId = cursor.getInt(cursor.getColumnIndex("template_id"));
                    form.setFormId(formId);
                    form.setFormName(cursor.getString(cursor.getColumnIndex("form_name")));
                    form.setFormDesc(cursor.getString(cursor.getColumnIndex("form_desc")));
                    form.setFormJson(cursor.getString(cursor.getColumnIndex("form_json")));
                    form.setLastUpdateTs(cursor.getString(cursor.getColumnIndex("form_last_update_ts")));
                    form.setRecordVersionNum(cursor.getInt(cursor.getColumnIndex("record_version_num")));
                    formsMap.put(formId, form);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " getAllFormTemplates", e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }

        return formsMap;
    }

    /**
     * Returns the row with this template_id, or null when none exists, the database is closed or
     * read-only, or the query fails.
     */
    public static FormTemplate getFormTemplate(SQLiteDatabase database, Integer formId) {
        Cursor cursor = null;
        FormTemplate form = null;
        // formId must not be null: the query is built before the try block, so a null here throws
        // to the caller.
        String selectQuery = "select * from form_templates where template_id=" + formId.toString();

        if (!database.isOpen() || database.isReadOnly()) {
            Log.d(TAG, "DB is closed or Read-Only.");
            return form;
        }

        try {
            cursor = database.rawQuery(selectQuery, null);

            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                cursor.moveToFirst();

                // Each row replaces form, so with several matching rows the last one read is
                // returned.
                do {
                    form = new FormTemplate();
                    form.setFormId(cursor.getInt(cursor.getColumnIndex("template_id")));
                    form.setFormName(cursor.getString(cursor.getColumnIndex("form_name")));
                    form.setFormDesc(cursor.getString(cursor.getColumnIndex("form_desc")));
                    form.setFormJson(cursor.getString(cursor.getColumnIndex("form_json")));
                    form.setLastUpdateTs(cursor.getString(cursor.getColumnIndex("form_last_update_ts")));
                    form.setRecordVersionNum(cursor.getInt(cursor.getColumnIndex("record_version_num")));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " getFormTemplate", e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }

        return form;
    }

    /**
     * Counts rows through the application's readable database rather than a passed handle. Returns
     * -1 when that database is closed, the query fails or no count row comes back, so callers must
     * tell -1 apart from a real 0.
     */
    public static int getRowCount() {
        Cursor cursor = null;
        int result = -1;

        String selectQuery = "select count(*) as cnt from form_templates";
        SQLiteDatabase database = TransitCheckApplication.getInstance().getReadableDatabase();

        if (!database.isOpen()) {
            return result;
        }
        try {
            cursor = database.rawQuery(selectQuery, null);

            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getInt(cursor.getColumnIndex("cnt"));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal("GetRowCount", e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }

        return result;
    }

    /**
     * Returns true when the template should be fetched again: no stored row, a closed or read-only
     * database, or every stored row older than lastUpdatedTs. Any row with a null timestamp, or
     * one not older than lastUpdatedTs, sets it false for good.
     */
    public static Boolean isFormNeedsToBeUpdated(SQLiteDatabase database, Integer formId, String lastUpdatedTs) {
        boolean result = true;
        Cursor cursor = null;
        String selectQuery = "select * from form_templates where template_id=" + formId.toString();

        if (!database.isOpen() || database.isReadOnly()) {
            return result;
        }

        try {
            cursor = database.rawQuery(selectQuery, null);

            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {
                    String lastFormUpdateTsStored = cursor.getString(cursor.getColumnIndex("form_last_update_ts"));
                    // A stored row without a timestamp counts as up to date
                    if (lastFormUpdateTsStored != null) {
                        Long stored = DateUtils.parseDefault(lastFormUpdateTsStored);
                        Long received = DateUtils.parseDefault(lastUpdatedTs);
                        // In a do-while, continue jumps to the moveToNext condition, so an older
                        // row leaves result unchanged. For example, stored 1000 against received
                        // 2000 skips the row, while stored 2000 against received 2000 reaches the
                        // assignment below and sets false.
                        if (stored < received) {
                            continue;
                        }
                    }
                    result = false;
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // An exception keeps whatever result held at that point, which is still true if no
            // earlier row set it false.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " isFormNeedsToBeUpdated", e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }

        return result;
    }

    /**
     * Reports whether any row carries this template_id; it is false also when the database is
     * closed or read-only or the query fails.
     */
    public static Boolean isFormStored(SQLiteDatabase database, Integer formId) {
        boolean result = false;
        Cursor cursor = null;
        String selectQuery = "select * from form_templates where template_id=" + formId.toString();

        if (!database.isOpen() || database.isReadOnly()) {
            return result;
        }

        try {
            cursor = database.rawQuery(selectQuery, null);

            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    Integer storedId = cursor.getInt(cursor.getColumnIndex("template_id"));
                    // Compared with equals because both sides are boxed Integers, and == would
                    // compare references for values outside the small-integer cache.
                    if (formId.equals(storedId)) {
                        result = true;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " isFormStored", e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }

        return result;
    }

    /**
     * The setters and getters lock on the instance, so a value written by a setter on one thread
     * is seen by a getter on another.
     */
    private synchronized void setFormDesc(String formDesc) {
        this.formDesc = formDesc;
    }

    private synchronized void setFormJson(String formJson) {
        this.formJson = formJson;
    }

    private synchronized void setFormName(String formName) {
        this.formName = formName;
    }

    private synchronized void setLastUpdateTs(String lastUpdateTs) {
        this.lastUpdateTs = lastUpdateTs;
    }

    private synchronized void setFormId(Integer formId) {
        this.formId = formId;
    }

    public synchronized String getFormDesc() {
        return formDesc;
    }

    public synchronized String getFormJson() {
        return formJson;
    }

    public synchronized String getFormName() {
        return formName;
    }

    public synchronized Integer getFormId() {
        return formId;
    }

    public synchronized Integer getRecordVersionNum() {
        return recordVersionNum;
    }

    /**
     * The only public setter; callers may change the version before calling store.
     */
    public synchronized void setRecordVersionNum(Integer formVerNum) {
        this.recordVersionNum = formVerNum;
    }

    /**
     * Inserts first and falls back to updating the row with this template_id. Returns false without
     * writing on a null, closed or read-only database, or for a null or non-positive formId.
     */
    public Boolean store() {
        if (database == null || !database.isOpen() || database.isReadOnly()) {
            Logger.logStoreResult(TAG + " DBFormTemplate", false, formId);
            return false;
        }

        boolean result = false;

        try {
            ContentValues values = new ContentValues();
            // A null or non-positive formId skips the write and leaves result false.
            if (formId != null && formId > 0) {
                values.put("template_id", formId);
                values.put("form_name", formName);
                values.put("form_desc", formDesc);
                values.put("form_json", formJson);
                values.put("form_last_update_ts", lastUpdateTs);
                values.put("record_version_num", recordVersionNum);


                // insert signals a rejected row with -1 rather than throwing. The update then
                // overwrites any row with this template_id and counts as success only if it
                // changed at least one row.
                if (database.insert("form_templates", null, values) == -1) {
                    if (database.update("form_templates", values,
                            "template_id=" + formId, null) > 0) {
                        result = true;
                    }
                } else {
                    result = true;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " storeRow", e.getMessage());
        }

        // Logged on every path past the guard, including the skipped and failed cases.
        Logger.logStoreResult(TAG + " DBFormTemplate", result, formId);

        return result;
    }
}
