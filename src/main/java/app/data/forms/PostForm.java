/*
 * Tracks the upload state of forms in the post_form table: the form JSON, a portal id, and flags
 * for whether the form, its pictures and its signature have been posted. Static methods use the
 * caller's handle to clear the table, delete one form, or load every row with its flags and portal
 * id. A new object from the public constructor starts with the form and signature marked not
 * posted and no portal id. It is written with save, an insert that falls back to an update.
 * updateRow later rewrites the same row through a handle passed to it, after the public setters
 * have changed its state.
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

public class PostForm {


	/**
	 * Values stored in the three posted-flag columns.
	 */
	public static final Integer FLAG_YES = 1;
	public static final Integer FLAG_NO = 0;

	private static final String TAG = "d";
	/**
	 * Stored in form_portal_id until a portal id is set.
	 */
	private static final Integer FLAG_UNSET = -1;

	/**
	 * Null for objects from getAllForms. Their save returns false, so changes to them are written
	 * through updateRow instead.
	 */
	private SQLiteDatabase database = null;
	private Integer formId = null;
	private Integer portalId = null;
	private String formJson = null;
	private Integer isFormPosted = null;
	private Integer isPicturesPosted = null;
	private Integer isSignaturePosted = null;
	
	/**
	 * Clear all forms from the database
	 * Note: Use with extreme care, as this cannot be undone!
	 */
	public static boolean clearAll(SQLiteDatabase database) {
		boolean success = false;
		try{
			int numRows = database.delete("post_form", null, null);
			if(numRows >= 0) success = true;
		} catch (final Exception ex) {
			FirebaseCrashlytics.getInstance().recordException(ex);
			Logger.logFatal(TAG + " clearAll",  ex.getMessage());
			success = false;
		}
		return success;
	}
	
	/**
	 * A failure here is only written to the debug log, not sent to Crashlytics. False covers both
	 * a form_id with no match and an exception, including one from a null formId.
	 */
	public static boolean deleteForm(SQLiteDatabase database,Integer formId) {
		boolean success = false;
		try{
			int numRows = database.delete("post_form","form_id" +"="+formId.toString(),null);
			if(numRows > 0) success = true;
		} catch (final Exception ex) {
			Log.d(TAG,ex.toString());
			success = false;
		}

		return success;
	}

	/**
	 * Needs an open, writable handle; otherwise, or on an exception before the first row, the list
	 * comes back empty, never null.
	 */
	public static List<PostForm> getAllForms(SQLiteDatabase database) {
		List<PostForm> forms = new ArrayList<PostForm>();
		Cursor cursor = null;
		String sql = "select * from post_form";
		if (database.isOpen() && !database.isReadOnly()) {
			try {
			cursor = database.rawQuery(sql, null);
				// The do-while reads before advancing, so it must only start when at least one row
				// exists.
				if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						PostForm form = new PostForm();
						form.setFormId(cursor.getInt(cursor.getColumnIndex("form_id")));
						form.setFormJson(cursor.getString(cursor.getColumnIndex("form_json")));
						// The flags and portal id are read as primitive ints, so loaded objects
						// never hold null for them.
						form.setFormPosted(cursor.getInt(cursor.getColumnIndex("is_form_posted")));
						form.setPicturesPosted(cursor.getInt(cursor.getColumnIndex("is_pictures_posted")));
						form.setSignaturePosted(cursor.getInt(cursor.getColumnIndex("is_signature_posted")));
						form.setPortalId(cursor.getInt(cursor.getColumnIndex("form_portal_id")));
						forms.add(form);
					} while (cursor.moveToNext());
				}
			} catch (final Exception ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
				Logger.logFatal(TAG + " getAllForms",  ex.getMessage());
			} finally {
				if (cursor != null) { 
					cursor.close();
				}
			} 
		} else {
			Log.d(TAG,"DB is closed or Read-Only.");
		}
		return forms;
	}


	/**
	 * Constructor - used by getAllForms and others
	 */
	private PostForm() {}
	
	/**
	 * Constructor
	 */
public PostForm(SQLiteDatabase database,
			Integer formId,
			String formJson,
			Integer isPicturesPosted
) {
		
		this.database = database;
		this.formId = formId;
		this.formJson = formJson;
		// A new entry has no portal id and neither the form nor the signature posted; only the
		// pictures flag comes from the caller.
		portalId = FLAG_UNSET;
		isFormPosted = FLAG_NO;
		this.isPicturesPosted = isPicturesPosted;
		isSignaturePosted = FLAG_NO;;
	}

	
	/********************************
	 * Getters and setters
	 ********************************/

	private synchronized void setFormId(Integer formId) {
		this.formId = formId;
	}
	private synchronized void setFormJson(String formJson) {
		this.formJson = formJson;
	}
		
	public synchronized Integer getFormId() {
		return formId;
	}   
	public synchronized String getFormJson(){
		return formJson;
	}
	public Integer getPortalId(){
		return portalId;
	}
	public Integer getFormPosted(){
		return isFormPosted;
	}
	public Integer getPicturesPosted(){
		return isPicturesPosted;
	}
	public Integer getSignaturePosted(){
		return isSignaturePosted;
	}

	
	/**
	 * Public, unlike the form id and JSON setters, so callers can record upload progress before
	 * calling updateRow or save.
	 */
	public void setPortalId(Integer portalId){
		this.portalId = portalId;
	}
	public void setFormPosted(Integer isFormPosted){
		this.isFormPosted = isFormPosted;
	}
	public void setPicturesPosted(Integer isPicturesPosted){
		this.isPicturesPosted = isPicturesPosted;
	}
	public void setSignaturePosted(Integer isSignaturePosted){
		this.isSignaturePosted = isSignaturePosted;
	}
	
	/**
	 * Writes nothing and returns false unless formId is positive and the stored handle is open and
	 * writable. insert returns -1 rather than throwing when a row is rejected, and that triggers
	 * the update on form_id.
	 */
	public Boolean save() {
		boolean success = false;
		if (database != null && database.isOpen() && !database.isReadOnly()) {
			try {
				ContentValues values = new ContentValues();
				if(formId != null && formId > 0) {
					values.put("form_id", formId);
					values.put("form_json", formJson);
					values.put("is_form_posted", isFormPosted);
					values.put("is_pictures_posted", isPicturesPosted);
					values.put("is_signature_posted", isSignaturePosted);
					values.put("form_portal_id", portalId);

					success = database.insert("post_form", null, values) != -1;
					if (!success) {
						// Insert failed, so try updating an existing row instead
						final int result = database.update("post_form", values, "form_id" + "=" + formId, null);
						success = result > 0;
					}
				} 
			} catch (final Exception ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
				Logger.logFatal(TAG + " storeRow",  ex.getMessage());
				success = false;
			}
		} else {
			success = false;
		}
		Logger.logStoreResult(TAG + " DBFormPost",success,formId);
		return success;
	}
	

	/**
	 * Uses the handle passed in rather than the stored one, and only updates. It returns true only
	 * if a row with this form_id already exists; a null or non-positive formId leaves false.
	 */
	public Boolean updateRow(SQLiteDatabase database) {
		boolean success = false;
		if (database != null && database.isOpen() && !database.isReadOnly()) {
			try {
				ContentValues values = new ContentValues();
				if(formId != null && formId > 0) {
					values.put("form_id", formId);
					values.put("form_json", formJson);
					values.put("is_form_posted", isFormPosted);
					values.put("is_pictures_posted", isPicturesPosted);
					values.put("is_signature_posted", isSignaturePosted);
					values.put("form_portal_id", portalId);
					final int result = database.update("post_form", values, "form_id" + "=" + formId, null);
					success = result > 0;
				}
			} catch (final Exception ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
				Logger.logFatal(TAG + " updateRow",  ex.getMessage());
				success = false;
			}
		} else {
			success = true;
		}
		return success;
	}
 

}
