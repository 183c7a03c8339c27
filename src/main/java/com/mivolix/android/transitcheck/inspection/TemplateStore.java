/*
 * Saves inspection templates in the templates table, one row per template id holding its name, the
 * item array as JSON text and a record version, and passes each template's flags to TemplateFlags.
 * fromJson checks a template object and copies its values into the fields. It then writes the row
 * with storeRow and only afterwards writes the flags with storeFlags, which needs the template id
 * already set. getAllHash and loadTemplate read rows back into instances. Static helpers clear the
 * table, delete one template or count rows, the last two through the application's backup
 * database.
 */
package com.mivolix.android.transitcheck.inspection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.Logger;

public class TemplateStore {
    private static final String TAG = TemplateStore.class.getSimpleName();
    private final SQLiteDatabase database;

    /**
     * With these -1 defaults, an instance that was never loaded or filled from JSON is refused by
     * storeRow.
     */
    public TemplateStore(SQLiteDatabase database) {
        this.database = database;
        this.templateId = -1;
        this.name = "";
        this.inspection = "";
        this.version = -1;
    }

    public static boolean clearAll(SQLiteDatabase db) {
        boolean result = false;

        try {
            // The where clause "1" matches every row; the result is true unless delete throws.
            int status = db.delete("templates", "1", null);
            result = (status >= 0);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG + " Template clearTemplates", ex.getMessage());
        }

        return result;
    }

    public static boolean deleteById(Integer templateId) {
        // Uses the backup database from AppReve rather than one passed in, and removes only the
        // templates row; this method touches no flag rows. A null templateId throws before the
        // try.
        SQLiteDatabase hDB = AppReve.getInstance2().getBackupDatabase();
        final String WHERE_CLAUSE = "inspection_template_id=" + templateId.toString();
        boolean result = false;
        try {
            int status = hDB.delete("templates", WHERE_CLAUSE, null);
            result = (status >= 0);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG + " Template delete", ex.getMessage());
        }

        return result;
    }

    /**
     * Returns null, not an empty map, when the table is empty, the database is closed or
     * read-only, or the query fails before any row is read. The map is created before the rows are
     * read, so an exception partway through returns the templates read so far. Rows with the same
     * id leave the last one read in the map.
     */
    public static HashMap<Integer, TemplateStore> getAllHash(SQLiteDatabase database) {
        Cursor cursorAllTemplates = null;
        HashMap<Integer, TemplateStore> mapTemplates = null;
        String query = "select * from templates";

        // A writable database is required here even though the method only reads.
        if (database.isOpen() && !database.isReadOnly()) {
            try {
                cursorAllTemplates = database.rawQuery(query, null);
                if (cursorAllTemplates != null && !cursorAllTemplates.isClosed() && cursorAllTemplates.getCount() > 0) {
                    mapTemplates = new HashMap<>();
                    cursorAllTemplates.moveToFirst();
                    do {
                        TemplateStore template = new TemplateStore(database);
                        // select * yields the table's own column names, so these lookups use the
                        // real names, unlike the aliased query in loadTemplate.
                        int templateId = cursorAllTemplates.getInt(cursorAllTemplates.getColumnIndex("inspection_template_id"));
                        String templateName = cursorAllTemplates.getString(cursorAllTemplates.getColumnIndex("inspection_template_name"));
                        String insp = cursorAllTemplates.getString(cursorAllTemplates.getColumnIndex("inspection"));
                        Integer version = cursorAllTemplates.getInt(cursorAllTemplates.getColumnIndex("record_version_num"));

                        template.setTemplateId(templateId);
                        template.setName(templateName);
                        template.setInspection(insp);
                        template.setVersion(version);
                        mapTemplates.put(templateId, template);
                    } while (cursorAllTemplates.moveToNext());
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(TAG + " Template getAllTemplatesHash", ex.getMessage());
            } finally {
                if (cursorAllTemplates != null)
                    cursorAllTemplates.close();
            }
        } else {
            Logger.logFatal(TAG + " Template get", "DB is closed or Read-Only.");
        }

        return mapTemplates;
    }

    /**
     * Returns -1 when the backup database is closed or the count query fails; otherwise it returns
     * the number of rows, which is 0 for an empty table.
     */
    public static int getRowCount() {
        Cursor cursor = null;
        int count = -1;
        SQLiteDatabase database = AppReve.getInstance2().getBackupDatabase();

        if (database.isOpen()) {
            try {
                String query = "select count(*) as cnt from templates";

                cursor = database.rawQuery(query, null);
                if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    count = cursor.getInt(cursor.getColumnIndex("cnt"));
                    cursor.close();
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(" Template GetRowCount", ex.getMessage());
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        return count;
    }

    private synchronized void setTemplateId(Integer templateId) {
        this.templateId = templateId;
    }

    private synchronized void setInspection(String inspection) {
        this.inspection = inspection;
    }

    private synchronized void setName(String name) {
        this.name = name;
    }

    /**
     * Returns true for a null or empty array. Otherwise each element is saved in order, and the
     * loop stops at the first element that is not an object or that TemplateFlags refuses. Flags
     * saved before that point stay in the database. Example: [flagA, "x", flagB] saves flagA,
     * returns false at index 1 and never reaches flagB.
     */
    private boolean storeFlags(JSONArray flags) {
        boolean result = false;

        try {
            if ((flags == null) || (flags.length() <= 0)) {
                // No flags to save. We'll consider this valid.
                result = true;
            } else {
                for (int i = 0; i < flags.length(); i++) {
                    JSONObject flag = flags.optJSONObject(i);
                    if (flag == null) {
                        result = false;
                        break;
                    } else {
                        // this.templateId links each flag to the template, so it must be set
                        // before this runs, as fromJson does.
                        result = TemplateFlags.fromJson(this.database, this.templateId, flag);
                        if (!result) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG + " Template storeFlags", ex.getMessage());
            result = false;
        }

        Logger.logStoreResult(TAG + " Template storeFlags", result, this.templateId);

        return result;
    }

    /**
     * Needs an open, writable database and a template id above zero; otherwise false is returned
     * and nothing is written.
     */
    private Boolean storeRow() {
        boolean result = false;

        if ((this.database != null) && this.database.isOpen() &&
                !this.database.isReadOnly()) {
            try {
                ContentValues cv = new ContentValues();

                if ((this.templateId != null) && (this.templateId > 0)) {
                    cv.put("inspection_template_id", this.templateId);
                    cv.put("inspection_template_name", this.name);
                    cv.put("inspection", this.inspection);
                    cv.put("record_version_num", this.version);

                    // If the insert is not performed (-1, as when a constraint conflict is
                    // ignored), the row with this template id is updated with the same values. The
                    // result is true only when that update changes at least one row.
                    if (-1 != this.database.insertWithOnConflict("templates", null, cv,
                            SQLiteDatabase.CONFLICT_IGNORE)) {
                        result = true;
                    } else {
                        String whereClause = "inspection_template_id=" + this.templateId.toString();
                        int recCnt = this.database.update("templates", cv, whereClause, null);
                        if (recCnt > 0) {
                            result = true;
                        }
                    }
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(TAG + " Template storeRow", ex.getMessage());
            }
        } else {
            // Database not writable; report failure
            result = false;
        }

        Logger.logStoreResult(TAG + " Template", result, this.templateId);

        return result;
    }

    /**
     * Keys are read upper-cased with Locale.US: INSPECTION_TEMPLATE_ID, INSPECTION_TEMPLATE_NAME,
     * INSPECTION_ITEMS, INSPECTION_FLAGS and RECORD_VERSION_NUM. A missing version is stored as
     * -1, and missing flags count as success.
     */
    public boolean fromJson(JSONObject template)
    {
        Integer  tmpTemplateId = template.optInt("inspection_template_id".toUpperCase(Locale.US), -1);
        String   tmpName       = template.optString("inspection_template_name".toUpperCase(Locale.US), "");
        JSONArray itemArr      = template.optJSONArray("INSPECTION_ITEMS");
        JSONArray flagArr      = template.optJSONArray("INSPECTION_FLAGS");
        Integer tmpVersion     = template.optInt("record_version_num".toUpperCase(Locale.US), -1);

        // An id above zero, a name and a non-empty item array are required; otherwise false is
        // returned with no write and the fields unchanged.
        if ((tmpTemplateId > 0) && !tmpName.isEmpty() &&
            (itemArr != null) && (itemArr.length() > 0)) {
            this.templateId = tmpTemplateId;
            this.name = tmpName;
            this.version = tmpVersion;
            String insp = itemArr.toString();
            this.inspection = insp;

            // The && short-circuits, so flags are written only after the template row is saved. If
            // a flag then fails, the template row already written stays.
            return (this.storeRow()) && this.storeFlags(flagArr);
        }

        return false;
    }

    public synchronized Integer getTemplateId() {
        return this.templateId;
    }

    public synchronized String getInspection() {
        return this.inspection;
    }

    public synchronized String getName() {
        return this.name;
    }

    public synchronized Integer getVersion() {
        return this.version;
    }

    /**
     * Fills the fields from the row with this id and returns true. With no row, or on an error,
     * the fields keep their previous values. A null tmpID throws while the query is built, outside
     * the try.
     */
    public Boolean loadTemplate(Integer tmpID) {
        boolean result = false;
        Cursor cursor = null;
        String query = "select inspection_template_id as code, inspection_template_name as name, " +
                "record_version_num as version, inspection as inspection " +
                "from templates where inspection_template_id=" + tmpID.toString() + ";";
        try {
            cursor = this.database.rawQuery(query, null);
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                cursor.moveToFirst();
                this.templateId = cursor.getInt(cursor.getColumnIndex("code"));
                this.name = cursor.getString(cursor.getColumnIndex("name"));
                this.inspection = cursor.getString(cursor.getColumnIndex("inspection"));
                this.version = cursor.getInt(cursor.getColumnIndex("version"));
                result = true;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG + " Template loadTemplate", ex.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Changes only the value held in this instance; the table is not touched.
     */
    public synchronized void setVersion(Integer mVersion) {
        this.version = mVersion;
    }

    /**
     * Hold the current template: inspection is the item array as JSON text, and version is the
     * record version number.
     */
    private Integer templateId;
    private String name;
    private String inspection;
    private Integer version;

}
