/*
 * Holds one row of the "images" table, linking an image path to an item location, an item code, an
 * inspection and a media id. getAll loads rows through column aliases, storeRow writes with an
 * insert that ignores conflicts and then updates by _id, and delete removes by _id. The row id is
 * supplied by the caller and must be positive for storeRow to write. The constructor's -1 and
 * empty-string defaults mark unset values, which storeRow's checks reject. When the database
 * handle has been closed, storeRow replaces it with the backup database from AppReve.
 */
package com.mivolix.android.transitcheck.inspection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.util.Logger;

/**
 * Represent inspected items (the data of one cell of the inspection map)
 */
public class ImageRow {
    /**
     * Set by the caller or by getAll, and written explicitly as _id, so it must be known before
     * storeRow.
     */
    private Long id;                    //row identifier
    private Long itemLocationCode;
    private Integer itemCode;
    private Long inspectionId;
    private Integer mediaId;
    private String path;

    /**
     * Not final, because storeRow may swap in a new handle.
     */
    private SQLiteDatabase database;

    private final static String logTag = "d";      // for logging

    //Constructor with default values.
    public ImageRow(@NotNull SQLiteDatabase db) {
        database = db;
        // These defaults fail storeRow's positive and non-empty checks, so a fresh row stores
        // nothing until id, location code, item code and path are set.
        id = -1L;
        itemLocationCode = -1L;
        itemCode = -1;
        inspectionId = -1L;
        mediaId = -1;
        path = "";
    }

    /**
     * Removes all rows from the underlying database table
     *
     * @param db an active SQLiteDatabase instance
     *
     * @return true, unless an error occurred
     */
    public static boolean clearAll(@Nullable final SQLiteDatabase db) {
        boolean result;

        result = false;
        try {
            // A null where clause removes all rows; the count is never negative, so true means no
            // exception occurred.
            if (0 <= db.delete("images",
                               null,
                               null)) {
                result = true;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(logTag + " clearAll", e.getMessage());
        }

        return result;
    }

    /**
     * Retrieve all ImageRow from the database
     * @return the array of ImageRow
     */
    @Nullable
    public static ImageRow[] getAll(@NotNull final SQLiteDatabase db) {
        ImageRow[] result;
        Cursor cursor;
        ImageRow itemTemp;
        int index;
        String query;

        result = null;
        // Loading needs an open, writable handle; a closed or read-only database logs and returns
        // null without querying.
        if(db.isOpen() && !db.isReadOnly()) {
            // The getColumnIndex lookups below use these aliases, so renaming one means changing
            // the matching lookup.
            query = "select _id as ID, item_location_code as loc, item_code as item, " +
                    "inspection_id as insp, media_id as media, path as path from images;";
            cursor = null;
            try {
                cursor = db.rawQuery(query,
                                     null);
                if((null != cursor)
                        && !cursor.isClosed()
                        && (0 < cursor.getCount())) {

                    // An empty table leaves result null, and the array length equals the row
                    // count.
                    result = new ImageRow[cursor.getCount()];
                    index = 0;
                    cursor.moveToFirst();
                    do {
                        itemTemp = new ImageRow(db);
                        result[index] = itemTemp;

                        itemTemp.setId(cursor.
                                               getLong(cursor.getColumnIndex("ID")));
                        itemTemp.setItemLocationCode(cursor.
                                                             getLong(cursor.getColumnIndex("loc")));
                        itemTemp.setItemCode(cursor.
                                                     getInt(cursor.getColumnIndex("item")));
                        itemTemp.setInspectionId(cursor.
                                                         getLong(cursor.getColumnIndex("insp")));
                        itemTemp.setMediaId(cursor.
                                                    getInt(cursor.getColumnIndex("media")));
                        itemTemp.setPath(cursor.
                                                 getString(cursor.getColumnIndex("path")));
                        ++index;
                    } while(cursor.moveToNext());
                }
            } catch(Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(logTag + " getAll", e.getMessage());
            } finally {
                if(null != cursor) {
                    cursor.close();
                }
            }
        } else {
            Logger.logFatal(logTag, "DB is closed or Read-Only.");
        }

        return result;
    }

    public static Integer updateInspectionForImage(@NotNull final SQLiteDatabase db,
                                                     @NotNull final Long inspectionId,
                                                     @NotNull final Long imageId) {
        Integer result;
        String whereClause;
        ContentValues newValues;

        // Returns the number of rows changed: 1 when the image exists, 0 when no row has that _id,
        // and -1 when an exception was caught.
        result = -1;
        try {
            newValues = new ContentValues();
            newValues.put("inspection_id", inspectionId);
            whereClause = "_id=" + imageId.toString();
            result = db.update("images",
                               newValues,
                               whereClause,
                               null);
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(logTag + " updateImages", e.getMessage());
        }

        return result;
    }

    public Boolean delete(){
        Boolean result;
        String whereClause;

        result = false;
        // The clause ends in a semicolon and matches the row by its _id.
        whereClause = "_id=" + id.toString() + ";";
        try {
            if(0 < database.delete("images",
                                   whereClause,
                                   null)) {
                // After a successful delete every field is null, so getters return null and a
                // later storeRow on this object fails its checks.
                id = null;
                itemLocationCode = null;
                itemCode = null;
                inspectionId = null;
                mediaId = null;
                path = null;
                result = true;
            }
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(logTag + " delete", e.getMessage());
        }

        return result;
    }

    /**
     * Accessors synchronize on the instance, so a single get or set is atomic with respect to the
     * other accessors.
     */
    public synchronized Long getId() {
        return id;
    }

    public synchronized Long getInspectionId() {
        return inspectionId;
    }

    public synchronized Integer getItemCode() {
        return itemCode;
    }

    public synchronized Long getItemLocationCode() {
        return itemLocationCode;
    }

    public synchronized Integer getMediaId() {
        return mediaId;
    }

    public synchronized String getPath() {
        return path;
    }

    public synchronized void setId(Long id) {
        this.id = id;
    }

    public synchronized void setInspectionId(Long inspectionId) {
        this.inspectionId = inspectionId;
    }

    public synchronized void setItemCode(Integer itemCode) {
        this.itemCode = itemCode;
    }

    public synchronized void setItemLocationCode(Long itemLocationCode) {
        this.itemLocationCode = itemLocationCode;
    }

    public synchronized void setMediaId(Integer mediaId) {
        this.mediaId = mediaId;
    }

    public synchronized void setPath(String path) {
        this.path = path;
    }

    //Add a new row in the database
    public Boolean storeRow() {
        Boolean result;
        ContentValues valuesArray;     //values to be stored in the table
        long id;

        //Reopen the database if it was closed
        if((null != database)
                && !database.isOpen()) {

            // Only a non-null, closed handle is replaced; a null handle stays null, and a valid
            // row then throws inside the try and yields false.
            database = AppReve.getInstance2().getBackupDatabase();
        }

        result = false;
        try {
            valuesArray = new ContentValues();

            // For example, id 7, location 3, item 2 and path "a.jpg" pass; inspectionId and
            // mediaId are not checked, so their -1 defaults are stored as they are.
            if((null != this.id) && (0 < this.id)
                    && (null != this.itemLocationCode) && (0 < this.itemLocationCode)
                    && (null != this.itemCode) && (0 < this.itemCode)
                    && (null != this.path) && !this.path.isEmpty()) {

                valuesArray.put("_id", this.id);
                valuesArray.put("item_location_code", this.itemLocationCode);
                valuesArray.put("item_code", this.itemCode);
                valuesArray.put("inspection_id", this.inspectionId);
                valuesArray.put("media_id", this.mediaId);
                valuesArray.put("path", this.path);
                // The local id holds the insert result and shadows the field; the insert returns
                // -1 when a row with this _id already exists.
                id = database.insertWithOnConflict ("images",
                                                    null,
                                                    valuesArray,
                                                    SQLiteDatabase.CONFLICT_IGNORE);
                // A rejected insert falls back to updating the row with the same _id, so storeRow
                // acts as an upsert; if that update changes no row, the result stays false.
                if(-1 == id) {
                    if(0 < database.update("images",
                                           valuesArray,
                                           "_id=" + this.id.toString(),
                                           null)) {
                        result = true;
                    }
                } else {
                    result= true;
                }
            }
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(logTag + " ImageRow storeRow", e.getMessage());
        }

        // Logs the row key from the field, not the insert result held in the local variable.
        Logger.logStoreResultText(logTag + " ImageRow", result, (this.id != null)?this.id.toString():null);

        return result;
    }
}
