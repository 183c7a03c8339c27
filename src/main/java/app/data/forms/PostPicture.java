/*
 * Keeps the on-device paths of pictures taken for a form in the post_pictures table, with a flag
 * saying whether each picture has been posted. A new PostPicture starts as not posted and is
 * written with store. getAllPicturesForForm reads a form's rows back through a private constructor
 * that leaves the database null. Those loaded instances are written back with updateRow, which
 * takes the database as an argument and matches the row by form_id and picture_path, for example
 * after setIsPicturePosted(STATE_POSTED).
 */
package app.data.forms;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.util.Logger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Database table for stored post picture paths
 */

public class PostPicture {
    private static final String TAG = "e";
    private Integer formId;
    private String picturePath;
    private Integer isPicturePosted;
    /**
     * Set only by the public constructor; store uses it, while updateRow ignores it in favour of
     * its argument.
     */
    private SQLiteDatabase database = null;

    /**
     * Values held in is_picture_posted.
     */
    public static final Integer STATE_POSTED = 1;
    public static final Integer STATE_NOT_POSTED = 0;

    private PostPicture(){
        formId = null;
        picturePath = null;
        isPicturePosted = null;
    }

    public PostPicture(SQLiteDatabase database, Integer formId, String picturePath){
        this.database = database;
        this.formId = formId;
        this.picturePath = picturePath;
        isPicturePosted = STATE_NOT_POSTED;
    }

    /**
     * Deletes every row. Any non-negative count, including zero, counts as success, so only an
     * exception gives false.
     */
    public static boolean clearAll(SQLiteDatabase database) {
        boolean result = false;
        try {
            if(database.delete("post_pictures", null, null) >= 0){
                result = true;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " clearAll", e.getMessage());
        }

        return result;
    }

    /**
     * formId must not be null, since the query string is built before the try. Returns an empty
     * list for no matching rows, a closed or read-only database, or a failed query; a failure
     * partway through keeps the rows read so far.
     */
    public static List<PostPicture> getAllPicturesForForm(SQLiteDatabase database, Integer formId){
        List<PostPicture> pictures = new ArrayList<>();
        Cursor cursor = null;
        String selectQuery = "select * from post_pictures where form_id=" + formId.toString();

        if(!database.isOpen() || database.isReadOnly()){
            Log.d(TAG, "DB is closed or Read-Only.");
            return pictures;
        }

        try{
            cursor = database.rawQuery(selectQuery, null);

            if(cursor != null && !cursor.isClosed() && cursor.getCount() > 0){
                cursor.moveToFirst();
                do{
                    PostPicture pic = new PostPicture();
                    pic.setFormId(cursor.getInt(cursor.getColumnIndex("form_id")));
                    pic.setPicturePath(cursor.getString(cursor.getColumnIndex("picture_path")));
                    pic.setIsPicturePosted(cursor.getInt(cursor.getColumnIndex("is_picture_posted")));
                    pictures.add(pic);
                }while(cursor.moveToNext());
            }
        } catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " getAllPicturesForForm", e.getMessage());
        } finally{
            if(cursor != null) cursor.close();
        }

        return pictures;
    }

    private synchronized void setFormId(Integer formId) {
        this.formId = formId;
    }
    private synchronized void setPicturePath(String picturePath) {
        this.picturePath = picturePath;
    }
    public synchronized String getPicturePath() {
        return picturePath;
    }
    /**
     * Unlike the path accessors, this getter and the setter below are not synchronized.
     */
    public Integer getIsPicturePosted() {
        return isPicturePosted;
    }
    public void setIsPicturePosted(Integer isPicturePosted) {
        this.isPicturePosted = isPicturePosted;
    }

    /**
     * Returns false without writing when the database is null, closed or read-only, or when formId
     * is null or not positive.
     */
    public Boolean store() {
        if(database == null || !database.isOpen() || database.isReadOnly()){
            Logger.logStoreResult(TAG + " DBFormPostPictures", false, formId);
            return false;
        }
        boolean result = false;

        try {
            ContentValues values = new ContentValues();
            if (formId != null && formId > 0) {
                values.put("form_id", formId);
                values.put("picture_path", picturePath);
                values.put("is_picture_posted", isPicturePosted);

                // insert reports failure as -1 rather than throwing, so a rejected insert falls
                // through to an update of the row with this form_id and picture_path.
                if (database.insert("post_pictures", null, values) == -1) {
                    if (database.update("post_pictures", values,
                            "form_id=" + formId + " AND picture_path=?",
                            new String[]{String.valueOf(picturePath)}) > 0) {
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

        Logger.logStoreResult(TAG + " DBFormPostPictures", result, formId);
        return result;
    }

    /**
     * Reports true without writing when the given database is null, closed or read-only, the
     * reverse of what store returns in that case. Otherwise it is true only when a row with this
     * form_id and path changed, and a null or non-positive formId gives false. It writes through
     * the argument, not the field, so it works on instances loaded by getAllPicturesForForm.
     */
    public Boolean updateRow(SQLiteDatabase database) {
        boolean result = false;

        if(database == null || !database.isOpen() || database.isReadOnly()){
            Logger.logStoreResult(TAG + " updateRow", true, formId);
            return true;
        }
        try {
            ContentValues values = new ContentValues();
            if (formId != null && formId > 0) {
                values.put("form_id", formId);
                values.put("picture_path", picturePath);
                values.put("is_picture_posted", isPicturePosted);

                // The path is bound as an argument so quotes in it cannot break the query
                if (database.update("post_pictures", values,
                        "form_id=" + formId + " AND picture_path=?",
                        new String[]{String.valueOf(picturePath)}) > 0) {
                    result = true;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " updateRow", e.getMessage());
        }

        Logger.logStoreResult(TAG + " updateRow", result, formId);

        return result;
    }
}
