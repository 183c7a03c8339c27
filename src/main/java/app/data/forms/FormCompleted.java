/*
 * Moves completed forms between the form_completed SQLite table and plain objects. Static methods
 * take the caller's database handle: clearAll and deleteForm remove rows, and the two list methods
 * run a select, copy each cursor row into a new object through the private setters, and close the
 * cursor. An object built with the public constructor keeps its own handle and writes itself with
 * save, which tries an insert and falls back to an update on form_id. Exceptions raised inside the
 * try blocks are reported to Crashlytics and the app logger, and become false or an empty list.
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

public class FormCompleted {

	private static final String TAG = "a";

	/**
	 * Set only by the public constructor and used only by save. Objects made by the list methods
	 * keep it null, so save returns false for them.
	 */
	private SQLiteDatabase database = null;
	private Integer formId = null;
	private String formJson = null;
	private String formName = null;
	private Long completedDate = null;
	private String completedBy = null;
	private Integer completedById=null;
	
	
	
	
	/**
	 * delete returns the number of rows removed, so any call that does not throw counts as
	 * success, including one on an empty table.
	 */
	public static boolean clearAll(SQLiteDatabase database) {
		boolean success = false;
		try{
			int numRows = database.delete("form_completed", null, null);
			if(numRows >= 0) success = true;
		} catch (final Exception ex) {
			FirebaseCrashlytics.getInstance().recordException(ex);
			Logger.logFatal(TAG + " clearAll",  ex.getMessage());
			success = false;
		}
		return success;
	}
	/**
	 * True only when at least one row with this form_id was removed, so no match gives false just
	 * as a failure does. A null formId throws inside the try and also ends as false.
	 */
	public static boolean deleteForm(SQLiteDatabase database,Integer formId) {
		boolean success = false;
		try{
			int numRows = database.delete("form_completed","form_id" +"="+formId.toString(),null);
			if(numRows > 0) success = true;
		} catch (final Exception ex) {
			FirebaseCrashlytics.getInstance().recordException(ex);
			Logger.logFatal(TAG + " deleteForm",  ex.getMessage());
			success = false;
		}
		return success;
	}

	/**
	 * Reads only through an open, writable handle, and otherwise logs and returns an empty list.
	 * The result is never null, and an exception in the middle of the loop leaves the rows copied
	 * so far.
	 */
	public static List<FormCompleted> getAllForms(SQLiteDatabase database) {
		List<FormCompleted> forms = new ArrayList<FormCompleted>();
		Cursor cursor = null;
		String sql = "select * from form_completed";
		if (database.isOpen() && !database.isReadOnly()) {
			try {
				cursor = database.rawQuery(sql, null);
				// The count check matters because the do-while reads a row before it calls
				// moveToNext, so it needs at least one row.
				if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						FormCompleted form = new FormCompleted();
						// Numbers come back as primitive int and long, so the loaded ids and the
						// date are never null.
						form.setFormId(cursor.getInt(cursor.getColumnIndex("form_id")));
						form.setFormJson(cursor.getString(cursor.getColumnIndex("form_json")));
						form.setFormName(cursor.getString(cursor.getColumnIndex("form_name")));
						form.setCompletedDate(cursor.getLong(cursor.getColumnIndex("form_completed_date")));
						form.setCompletedBy(cursor.getString(cursor.getColumnIndex("form_completed_by")));
						form.setCompletedById(cursor.getInt(cursor.getColumnIndex("form_completed_by_id")));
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
	 * Same flow as getAllForms, limited to rows whose form_completed_by_id equals the argument.
	 * The argument is written into the SQL text, so 7 gives "WHERE form_completed_by_id=7".
	 */
	public static List<FormCompleted> getFormsByCompletedById(SQLiteDatabase database, Integer completedById) {
		List<FormCompleted> forms = new ArrayList<FormCompleted>();
		Cursor cursor = null;
		String sql = "select * from form_completed WHERE form_completed_by_id="+completedById;
		if (database.isOpen() && !database.isReadOnly()) {
			try {
				cursor = database.rawQuery(sql, null);
				if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						FormCompleted form = new FormCompleted();
						form.setFormId(cursor.getInt(cursor.getColumnIndex("form_id")));
						form.setFormJson(cursor.getString(cursor.getColumnIndex("form_json")));
						form.setFormName(cursor.getString(cursor.getColumnIndex("form_name")));
						form.setCompletedDate(cursor.getLong(cursor.getColumnIndex("form_completed_date")));
						form.setCompletedBy(cursor.getString(cursor.getColumnIndex("form_completed_by")));
						form.setCompletedById(cursor.getInt(cursor.getColumnIndex("form_completed_by_id")));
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
	private FormCompleted() {}
	
	/**
	 * Constructor
	 */

	public FormCompleted(SQLiteDatabase database,Integer formId,
						 String formJson,
						 String formName,
						 Long completedDate,
						 String completedBy,
						 Integer completedById
	) {
		
		this.database = database;
		this.formId = formId;
		this.formJson = formJson;
		this.formName = formName;
		this.completedDate = completedDate;
		this.completedBy=completedBy;
		this.completedById=completedById;

	}

	
	/********************************
	 * Getters and setters
	 ********************************/
	private synchronized void setCompletedBy(String completedBy) {
		this.completedBy=completedBy;
	}
	private synchronized void setCompletedById(Integer completedById) {
		this.completedById=completedById;
	}
	private synchronized void setCompletedDate(Long completedDate){this.completedDate=completedDate;}
	private synchronized void setFormId(Integer formId) {
		this.formId = formId;
	}

	private synchronized void setFormJson(String formJson) {
		this.formJson = formJson;
	}
	private synchronized void setFormName(String formName){this.formName=formName;}

	public synchronized String getCompletedBy() {return completedBy; }
	public synchronized Long getCompletedDate(){return completedDate;}
	public synchronized Integer getFormId() {
		return formId;
	}
	public synchronized String getFormJson() {
		return formJson;
	}
	public synchronized String getFormName(){return formName;}
	
	/**
	 * Writes only when formId is positive and the handle is present, open and writable. Otherwise
	 * nothing is stored and false is returned.
	 */
	public Boolean save() {
		boolean success = false;
		if (database != null && database.isOpen() && !database.isReadOnly()) {
			try {
				ContentValues values = new ContentValues();
				if(formId != null && formId > 0) {
					values.put("form_id", formId);
					values.put("form_json", formJson);
					values.put("form_name",formName);
					values.put("form_completed_date",completedDate);
					values.put("form_completed_by",completedBy);
					values.put("form_completed_by_id",completedById);
					// insert reports a rejected row by returning -1 rather than throwing, which is
					// what lets the update below run.
					success = database.insert("form_completed", null, values) != -1;
					if (!success) {
						// Insert failed, so try updating an existing row instead
						final int result = database.update("form_completed", values, "form_id" + "=" + formId, null);
						// The update succeeds only if a row with this form_id already exists; zero
						// matches leaves false.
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
		// Runs after both the try and the else branch, so skipped and failed writes are logged
		// along with successful ones.
		Logger.logStoreResult(TAG + " DBFormCompleted",success,formId);
		return success;
	}

	 

}
