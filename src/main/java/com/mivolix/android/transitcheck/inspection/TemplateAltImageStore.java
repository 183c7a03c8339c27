/*
 * Stores alternate inspection item lists in the templates_alt_images table, one entry per pair of
 * inspection template id and vehicle id. fromJson checks a template object and copies its id, name
 * and item array text into the fields, together with the given vehicle id. It then hands them to
 * storeRow, which inserts and falls back to updating the row for that pair. loadTemplate reads the
 * fields back from the table. Static helpers clear the table, delete one pair through the
 * application's backup database, or test whether a pair exists.
 */
package com.mivolix.android.transitcheck.inspection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.Logger;

public class TemplateAltImageStore {
    private static final String TAG = TemplateAltImageStore.class.getSimpleName();
    private final SQLiteDatabase database;

    /**
     * The -1 ids keep storeRow from writing, since it needs a template id above zero.
     */
    public TemplateAltImageStore(SQLiteDatabase database) {
        this.database = database;
        this.templateId = -1;
        this.name = "";
        this.inspection = "";
        this.vehicleId = -1;
    }

    public static boolean clearAll(SQLiteDatabase db) {
        boolean result = false;

        try {
            // The where clause "1" holds for every row, so all rows are removed; the result is
            // true unless delete throws.
            result = (db.delete("templates_alt_images", "1", null) >= 0);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG + " TemplateAltImages clearAll", ex.getMessage());
        }

        return result;
    }

    public static boolean deleteByTemplateAndVehicle(Integer templateId, Integer vehicleId) {
        // Works on the backup database taken from AppReve, not on a database passed in.
        SQLiteDatabase hDB = AppReve.getInstance2().getBackupDatabase();
        // vehicleId is appended as is, so a null becomes the SQL null and the condition matches no
        // row; a null templateId throws before the try.
        String where = "inspection_template_id=" + templateId.toString() + " AND vehicle_id=" + vehicleId;
        boolean result = false;

        try {
            int status = hDB.delete("templates_alt_images", where, null);
            result = (status >= 0);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG + " TemplateAltImages delete", ex.getMessage());
        }

        return result;
    }

    public static boolean exists(SQLiteDatabase database, Integer vehicleId, Integer templateId) {
        // Values are bound as arguments rather than joined into the SQL, and any count above zero
        // gives true.
        String[] args = {String.valueOf(vehicleId), String.valueOf(templateId)};
        int count = (int) DatabaseUtils
                .longForQuery(database, "SELECT COUNT (*) FROM templates_alt_images WHERE vehicle_id=? AND inspection_template_id=?", args);
        return count > 0;
    }

    private Boolean storeRow() {
        boolean result = true;

        if ((this.database != null) && this.database.isOpen() && !this.database.isReadOnly()) {
            try {
                ContentValues cv = new ContentValues();

                if ((this.templateId != null) && (this.templateId > 0)) {
                    cv.put("inspection_template_id", this.templateId);
                    cv.put("inspection_template_name", this.name);
                    cv.put("inspection", this.inspection);
                    cv.put("vehicle_id", this.vehicleId);

                    // When the insert does not go through, insertWithOnConflict returns -1 (as
                    // when a constraint conflict is ignored). The row for this template and
                    // vehicle is then updated with the same values instead.
                    if (-1 != this.database.insertWithOnConflict("templates_alt_images", null, cv,
                            SQLiteDatabase.CONFLICT_IGNORE)) {
                        result = true;
                    } else {
                        String[] whereArgs = {String.valueOf(this.templateId), String.valueOf(this.vehicleId)};
                        int recCnt = this.database.update("templates_alt_images", cv,
                                "inspection_template_id=? AND vehicle_id=?", whereArgs);
                        // An update that touches no row means neither write took effect, so the
                        // result becomes false.
                        if (recCnt <= 0) {
                            result = false;
                        }
                    }
                } else {
                    result = false;
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(TAG + " TemplateAltImages storeRow", ex.getMessage());
                result = false;
            }
        }

        Logger.logStoreResult(TAG + " TemplateAltImages", result, this.templateId);

        return result;
    }

    /**
     * Keys are read upper-cased with Locale.US, so the object must use INSPECTION_TEMPLATE_ID,
     * INSPECTION_TEMPLATE_NAME and INSPECTION_ITEMS. Example: id 12, name Pre-trip and a two-item
     * array are stored as the JSON text of that array for the given vehicle. A missing name or an
     * empty array returns false, writes nothing and leaves the fields unchanged.
     */
    public boolean fromJson(JSONObject template, Integer vehicleId) {
        Integer tmpTemplateId = template.optInt("inspection_template_id".toUpperCase(Locale.US), -1);
        String tmpName = template.optString("inspection_template_name".toUpperCase(Locale.US), "");
        JSONArray itemArr = template.optJSONArray("INSPECTION_ITEMS");

        if ((tmpTemplateId > 0) && !tmpName.isEmpty() &&
                (itemArr != null) && (itemArr.length() > 0)) {
            this.templateId = tmpTemplateId;
            this.name = tmpName;
            // The array is kept as its JSON text; getInspection later returns this text, not a
            // parsed array.
            this.inspection = itemArr.toString();
            this.vehicleId = vehicleId;

            return this.storeRow();
        }

        return false;
    }

    public synchronized String getInspection() {
        return this.inspection;
    }


    /**
     * Fills the fields from the first row for the template and vehicle and returns true. With no
     * row, or on an error, the fields keep their previous values and false is returned. A null
     * tmpID throws while the query is built.
     */
    public Boolean loadTemplate(Integer tmpID, Integer vid) {
        boolean result = false;
        Cursor cursor = null;
        String query = "select inspection_template_id as code, vehicle_id as vehicleId, inspection_template_name as name, inspection  as inspection " +
                " from templates_alt_images where inspection_template_id=" + tmpID.toString() + " AND vehicle_id=" + vid + ";";

        try {
            cursor = this.database.rawQuery(query, null);
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                cursor.moveToFirst();
                this.templateId = cursor.getInt(cursor.getColumnIndex("code"));
                this.name = cursor.getString(cursor.getColumnIndex("name"));
                this.inspection = cursor.getString(cursor.getColumnIndex("inspection"));
                this.vehicleId = cursor.getInt(cursor.getColumnIndex("vehicleId"));

                result = true;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG + " TemplateAltImages loadTemplate", ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    private Integer templateId;
    private String name;
    private String inspection;
    private Integer vehicleId;

}
