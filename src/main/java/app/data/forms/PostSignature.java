/*
 * Holds a form's stored signature path in the post_signature table, with a posted flag. Both
 * writes and the reader match rows on form_id alone, so the table is used as one signature per
 * form. New instances start as not posted and are written with store. getSignatureForForm loads a
 * row into an instance with no database, which updateRow then writes back through a database
 * passed in.
 */
package app.data.forms;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.util.Logger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * DB Table for stored Signature path
 */

public class PostSignature {
    private static final String TAG = "f";
    private Integer formId;
    private String signaturePath;
    private Integer isSignaturePosted;
    public static final Integer STATE_POSTED = 1;
    /**
     * Private, so outside code sets the flag through setIsSignaturePosted, for example with
     * STATE_POSTED.
     */
    private static final Integer STATE_NOT_POSTED = 0;
    private SQLiteDatabase database = null;

    private PostSignature(){
        formId = null;
        signaturePath = null;
        isSignaturePosted = null;
    }

    public PostSignature(SQLiteDatabase database, Integer formId, String signaturePath){
        this.database = database;
        this.formId = formId;
        this.signaturePath = signaturePath;
        isSignaturePosted = STATE_NOT_POSTED;
    }

    public static boolean clearAll(SQLiteDatabase database) {
        boolean result = false;
        try {
            if(database.delete("post_signature", null, null) >= 0){
                result = true;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " clearAll", e.getMessage());
        }

        return result;
    }

    /**
     * Returns an object, never null. When no row matches, the database is closed or read-only, or
     * the query fails, its fields stay null, so callers check getSignaturePath. formId must not be
     * null, because the query is built outside the try.
     */
    public static PostSignature getSignatureForForm(SQLiteDatabase database, Integer formId){
        Cursor cursor = null;
        PostSignature postSig = new PostSignature();
        String selectQuery = "select * from post_signature where form_id=" + formId.toString();

        if(!database.isOpen() || database.isReadOnly()){
            Log.d(TAG, "DB is closed or Read-Only.");
            return postSig;
        }

        try{
            cursor = database.rawQuery(selectQuery, null);

            if(cursor != null && !cursor.isClosed() && cursor.getCount() > 0){
                cursor.moveToFirst();

                // With several rows for one form, each overwrites the fields, so the last row read
                // wins.
                do{
                    postSig.setFormId(cursor.getInt(cursor.getColumnIndex("form_id")));
                    postSig.setSignaturePath(cursor.getString(cursor.getColumnIndex("signature_path")));
                    postSig.setIsSignaturePosted(cursor.getInt(cursor.getColumnIndex("is_signature_posted")));
                }while(cursor.moveToNext());
            }
        } catch(Exception e){
            // Failures here go only to Logger, not to Crashlytics.
            Logger.logFatal(TAG + " getSignature", e.getMessage());
        } finally{
            if(cursor != null) cursor.close();
        }

        return postSig;
    }

    private synchronized void setFormId(Integer formId) {
        this.formId = formId;
    }

    private synchronized void setSignaturePath(String signaturePath) {
        this.signaturePath = signaturePath;
    }

    public synchronized String getSignaturePath() {
        return signaturePath;
    }
    /**
     * Public so callers can mark the signature posted before calling updateRow.
     */
    public void setIsSignaturePosted(Integer flag) {
        isSignaturePosted = flag;
    }


    /**
     * Inserts first. If insert reports -1, it replaces every row with this form_id. Returns false
     * without writing on a null, closed or read-only database, or for a null or non-positive formId.
     */
    public Boolean store() {
        if(database == null || !database.isOpen() || database.isReadOnly()){
            Logger.logStoreResult(TAG + " DBFormPostSignature", false, formId);
            return false;
        }

        boolean result = false;

        try {
            ContentValues values = new ContentValues();
            if (formId != null && formId > 0) {
                values.put("form_id", formId);
                values.put("signature_path", signaturePath);
                values.put("is_signature_posted", isSignaturePosted);

                // Success needs either a new row id from insert or an update that changed at least
                // one row.
                if (database.insert("post_signature", null, values) == -1) {
                    if (database.update("post_signature", values,
                            "form_id=" + formId, null) > 0) {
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

        Logger.logStoreResult(TAG + " DBFormPostSignature", result, formId);

        return result;
    }
    /**
     * Reports true without writing on a null, closed or read-only database, unlike store.
     * Otherwise it overwrites every row with this form_id and is true only if at least one
     * changed. It writes through the passed database, not the field, so it also works for
     * instances loaded by getSignatureForForm.
     */
    public Boolean updateRow(SQLiteDatabase database) {
        boolean result = false;

        if(database == null || !database.isOpen() || database.isReadOnly()){
            Logger.logStoreResult(TAG + " DBFormPostSignature updateRow", true, formId);
            return true;
        }

        try {
            ContentValues values = new ContentValues();
            if (formId != null && formId > 0) {
                values.put("form_id", formId);
                values.put("signature_path", signaturePath);
                values.put("is_signature_posted", isSignaturePosted);

                if (database.update("post_signature", values,
                        "form_id=" + formId, null) > 0) {
                    result = true;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " updateRow", e.getMessage());
        }

        Logger.logStoreResult(TAG + " DBFormPostSignature updateRow", result, formId);
        return result;
    }
}
