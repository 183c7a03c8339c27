/*
 * Keeps a record of locally saved template images in the template_images table: a row id, an image
 * id, a file path on the device and an update time stamp. The public constructor records an image
 * by stamping the current time and calling store, which inserts the row or, on a conflict, updates
 * the row with the same image id, and keeps the resulting row id. Lookups by path or by image id
 * find a row id and pass it to the private constructor, which reloads the full row through
 * loadImage. delete removes both the file and the row and then clears the fields.
 */
package com.mivolix.android.transitcheck.inspection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;

import app.util.Logger;

import java.io.File;

public class TemplateImage {
    private static final String TAG = "w";

    /**
     * Not final because store() swaps in the application's backup database when this connection
     * has been closed.
     */
    private SQLiteDatabase database;
    /**
     * Row id in template_images: -1 when store() saved nothing, null after a successful delete.
     */
    private Long id;
    private Long imageId = null;
    private String path = null;
    private Long updatedTs = null;


    /**
     * Loads the template image stored under the given row id.
     * @param db Is the opened sqlite database
     * @param rowId Is the _id of the template_images row
     */
    private TemplateImage(SQLiteDatabase db, long rowId) {
        this.database = db;
        this.id = rowId;
        // If no row has this id, image id, path and time stamp stay null and only a warning is
        // logged.
        Boolean loaded = loadImage(rowId);
        if(!loaded){
            Logger.logWarning(TAG + " TemplateImage", "Unable to load image");
        }
    }

    /**
     * Stores in database the imageId, local path and the current time stamp, and keeps the
     * result of the store as this.id.
     * @param db Is the opened sqlite database
     * @param imageId Is the image id.
     * @param path Is the device local path for the image.
     */
    public TemplateImage(SQLiteDatabase db, Long imageId, String path) {
        this.database = db;
        // id holds -1 while store() runs and is then replaced by its return value, so a failed
        // store leaves -1.
        this.id = -1L;
        this.imageId = imageId;
        this.path = path;
        this.updatedTs = System.currentTimeMillis();
        this.id = store();
    }

    public static boolean clearAll(SQLiteDatabase db) {
        boolean ok = false;
        try{
            // A null where clause deletes every row; any non-negative count means success, so
            // false comes only from a caught exception.
            if(db.delete("template_images", null, null) >= 0)
                ok = true;
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TemplateImage clearAll", e.toString());
        }
        return ok;
    }

    public static TemplateImage getByPath(String path) {
        TemplateImage data = null;
        Cursor cursor = null;
        SQLiteDatabase db = AppReve.getInstance().getBackupDatabase();

        String sql = "select _id from template_images where path=?";
        try {
            // Only the first row with this path is used, and the private constructor then queries
            // that row again by its _id.
            cursor = db.rawQuery(sql, new String[]{String.valueOf(path)});
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                cursor.moveToFirst();
                long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                data = new TemplateImage(db, rowId);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TemplateImage getImageFromPortalId", e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return data;
    }
    public static TemplateImage getByImageId(Long id) {
        TemplateImage data = null;
        Cursor cursor = null;
        SQLiteDatabase db = AppReve.getInstance().getBackupDatabase();

        // id must be non-null, because toString runs before the try block and a null would throw
        // to the caller.
        String sql = "select _id from template_images where image_id="+id.toString();
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                cursor.moveToFirst();
                long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                data = new TemplateImage(db, rowId);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TemplateImage getImageFromPortalId", e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return data;
    }

    public static int getRowCount() {
        // -1 marks a closed database or a failed query, while an empty table gives 0.
        int rows = -1;
        Cursor cursor = null;
        SQLiteDatabase db = AppReve.getInstance().getBackupDatabase();

        if (db.isOpen()) {
            try {
                cursor = db.rawQuery("select count(*) as cnt from template_images", null);
                if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int cnt = cursor.getInt(cursor.getColumnIndex("cnt"));
                    rows = cnt;
                    cursor.close();
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(" TemplateImage GetRowCount", e.getMessage());
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return rows;
    }

    private Boolean loadImage(Long rowId) {
        Boolean found = false;
        String sql = "select _id, image_id, path, updated_ts from template_images where _id="+rowId.toString();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                cursor.moveToFirst();
                id =rowId;
                setImageId(cursor.getLong(cursor.getColumnIndex("image_id")));
                setPath(cursor.getString(cursor.getColumnIndex("path")));
                setUpdatedTs(cursor.getLong(cursor.getColumnIndex("updated_ts")));
                found= true;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TemplateImage loadimage", e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return found;
    }

    private synchronized void setPath(String path) {
        this.path = path;
    }

    private synchronized void setImageId(long portalId) {
        this.imageId = portalId;
    }

    private synchronized void setUpdatedTs(long updatedTs) {
        this.updatedTs = updatedTs;
    }

    /*
        Stores the image data into database
         @return the inserted or updated row id, or -1 if nothing was saved.
    */
    private long store() {
        long rowId = -1;
        // A closed connection is replaced by the backup database, but a null one is not; the
        // insert then throws, the exception is caught and rowId stays -1.
        if(database != null && !database.isOpen())
            this.database = AppReve.getInstance().getBackupDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put("image_id", this.imageId);
            cv.put("path", this.path);
            cv.put("updated_ts", this.updatedTs);

            // On a constraint conflict the insert returns -1. Rows with the same image_id are then
            // updated, and the _id of the updated row is returned.
            long tmp = database.insertWithOnConflict("template_images", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            if(-1 == tmp) {
                // tmp now holds the number of updated rows rather than a row id, so zero updated
                // rows leave rowId at -1.
                tmp = database.update("template_images", cv, "image_id="+imageId.toString(), null);
                if(tmp > 0 ) {
                    // update returns no row id, so the _id is looked up again by image_id and the
                    // first match is taken.
                    Cursor c = database.rawQuery("select _id from template_images where image_id=?", new String[]{imageId.toString()});
                    try {
                        if (c.moveToFirst())
                            rowId = c.getLong(0);
                    } finally {
                        c.close();
                    }
                }
                }
            else rowId = tmp;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TemplateImage storeRow", e.getMessage());
        }
        // imageId.toString() runs outside the try, so imageId must be non-null; the store is
        // logged as a success only for a positive row id.
        Logger.logStoreResultText(TAG + " TemplateImage", rowId > 0, imageId.toString());
        return rowId;
    }

    public Boolean delete() {
        Boolean deleted = false;
        // id must be non-null; after a successful delete it is null, so a second call on the same
        // object throws here.
        String whereClause = "_id="+id.toString();

        // The file is removed before the row, whether or not the row delete later succeeds, and
        // path must be non-null for the File to be built.
        File file = new File(path);
        if(file.exists()) {
            if(!file.delete())
                Logger.logWarning(TAG + " TemplateImage", "Unable to delete template image");
        }

        try {
            int results = database.delete("template_images", whereClause, null);
            // Fields are cleared only when a row was actually deleted, so after a failed delete
            // the object keeps its values.
            if(results > 0){
                deleted = true;
                id = null;
                imageId = null;
                path = null;
                updatedTs = null;
            }
            } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TemplateImage delete with image id: " + id, e.getMessage());

        }
        return deleted;
    }

    /**
     * Synchronized like the private setters, so a reader on another thread sees values written
     * through them.
     */
    public synchronized Long getId() {return this.id; }

    public synchronized String getPath() {
        return this.path;
    }

    public synchronized Long getImageId() {
        return this.imageId;
    }
}
