/*
 * Moves in-progress forms between the form_edit SQLite table and plain objects, recording who
 * started each form, when, and from which template. Static methods take the caller's handle to
 * clear the table, delete by form_id, or list all rows or the rows of one starter. The list
 * methods copy each cursor row into a new object through the private setters. Only objects from
 * the public constructor hold a handle, so only they can write themselves with save, which inserts
 * and falls back to an update on form_id. Exceptions inside the try blocks are reported to
 * Crashlytics and the app logger, and become false or an empty list.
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

public class FormEdit {


	private static final String TAG = "b";

	/**
	 * Left null for objects built by the list methods, so save on them returns false without
	 * touching the table.
	 */
	private SQLiteDatabase database = null;
	private Integer formId = null;
	private String formJson = null;
	private String formName = null;
	private Long startedDate = null;
	private String startedBy = null;
	private Integer templateId = null;
	private Integer startedById=null;
	
	
	/**
	 * Clear all forms from the database
	 * Note: Use with extreme care, as this cannot be undone!
	 */
	public static boolean clearAll(SQLiteDatabase database) {
		boolean success = false;
		try{
			int numRows = database.delete("form_edit", null, null);
			if(numRows >= 0) success = true;
		} catch (final Exception ex) {
			FirebaseCrashlytics.getInstance().recordException(ex);
			Logger.logFatal(TAG + " clearAll",  ex.getMessage());
			success = false;
		}
		return success;
	}
	
	/**
	 * Returns false both when nothing matched this form_id and when the delete threw, including
	 * the exception that a null formId raises in toString.
	 */
	public static boolean deleteForm(SQLiteDatabase database,Integer formId) {
		boolean success = false;
		try{
			int numRows = database.delete("form_edit","form_id" +"="+formId.toString(),null);
			if(numRows > 0) success = true;
		} catch (final Exception ex) {
			FirebaseCrashlytics.getInstance().recordException(ex);
			Logger.logFatal(TAG + " deleteForm",  ex.getMessage());
			success = false;
		}
		return success;
	}

	/**
	 * Requires an open, writable handle even though it only reads. Otherwise it logs and returns
	 * an empty list, never null.
	 */
	public static List<FormEdit> getAllForms(SQLiteDatabase database) {
		List<FormEdit> forms = new ArrayList<FormEdit>();
		Cursor cursor = null;
		String sql = "select * from form_edit";
		if (database.isOpen() && !database.isReadOnly()) {
			try {
				cursor = database.rawQuery(sql, null);
				// The do-while reads before it advances, so it must only start when the cursor
				// holds at least one row.
				if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						FormEdit form = new FormEdit();
						form.setFormId(cursor.getInt(cursor.getColumnIndex("form_id")));
						form.setFormJson(cursor.getString(cursor.getColumnIndex("form_json")));
						form.setFormName(cursor.getString(cursor.getColumnIndex("form_name")));
						form.setStartedDate(cursor.getLong(cursor.getColumnIndex("form_started_date")));
						form.setStartedBy(cursor.getString(cursor.getColumnIndex("form_started_by")));
						// getInt returns a primitive, so the loaded template and starter ids are
						// never null.
						form.setTemplateId(cursor.getInt(cursor.getColumnIndex("template_id")));
						form.setStartedById(cursor.getInt(cursor.getColumnIndex("form_started_by_id")));
						forms.add(form);
					} while (cursor.moveToNext()); 
				} 
			} catch (final Exception ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
				Logger.logFatal(TAG + " getAllForms",  ex.getMessage());
			} finally {
				// Closing in finally frees the cursor whether the loop finished or threw.
				if (cursor != null) { 
					cursor.close();
				}
			} 
		} else {
			Log.d(TAG,"DB is closed or Read-Only.");
		}
		return forms;
	}
	
	public static List<FormEdit> getFormsByStartedById(SQLiteDatabase database, Integer startedById) {
		List<FormEdit> forms = new ArrayList<FormEdit>();
		Cursor cursor = null;
		// The id is concatenated into the SQL, so 12 becomes "WHERE form_started_by_id=12";
		// everything else matches getAllForms.
		String sql = "select * from form_edit WHERE form_started_by_id="+startedById;
		if (database.isOpen() && !database.isReadOnly()) {
			try {
				cursor = database.rawQuery(sql, null);
				if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						FormEdit form = new FormEdit();
						form.setFormId(cursor.getInt(cursor.getColumnIndex("form_id")));
						form.setFormJson(cursor.getString(cursor.getColumnIndex("form_json")));
						form.setFormName(cursor.getString(cursor.getColumnIndex("form_name")));
						form.setStartedDate(cursor.getLong(cursor.getColumnIndex("form_started_date")));
						form.setStartedBy(cursor.getString(cursor.getColumnIndex("form_started_by")));
						form.setTemplateId(cursor.getInt(cursor.getColumnIndex("template_id")));
						form.setStartedById(cursor.getInt(cursor.getColumnIndex("form_started_by_id")));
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
	private FormEdit() {}
	
	/**
	 * Constructor
	 */

	public FormEdit(SQLiteDatabase database,Integer formId,
				String formJson,
				String formName,
				Long startedDate,
				String startedBy,
				Integer startedById,
				Integer templateId
	) {
		
		// startedById comes before templateId among the constructor arguments. Both are Integer,
		// so swapped arguments still compile and end up in each other's columns.
		this.database = database;
		this.formId = formId;
		this.formJson = formJson;
		this.formName = formName;
		this.startedDate = startedDate;
		this.startedBy=startedBy;
		this.startedById=startedById;
		this.templateId = templateId;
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
	private synchronized void setFormName(String formName){this.formName=formName;}
	private synchronized void setStartedBy(String startedBy) {this.startedBy=startedBy;}
	private synchronized void setStartedById(Integer startedById) {this.startedById=startedById;}
	private synchronized void setStartedDate(Long startedDate){this.startedDate=startedDate;}
	private void setTemplateId(Integer templateId) {this.templateId=templateId;};

	public synchronized String getFormJson() {
		return formJson;
	}
	public synchronized Integer getFormId() {
		return formId;
	}
	public synchronized String getFormName(){
		return formName;
	}
	public synchronized String getStartedBy() {return startedBy; }
	public synchronized Long getStartedDate(){return startedDate;}
	public Integer getTemplateId(){return templateId;}
	
	/**
	 * A missing, closed or read-only handle, or a null or non-positive formId, writes nothing and
	 * returns false.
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
					values.put("form_started_date",startedDate);
					values.put("form_started_by",startedBy);
					values.put("template_id",templateId);
					values.put("form_started_by_id",startedById);
					// insert returns -1 instead of throwing when the row is rejected, which sends
					// control into the update branch.
					success = database.insert("form_edit", null, values) != -1;
					if (!success) {
						// Insert failed, so try updating an existing row instead
						final int result = database.update("form_edit", values, "form_id" + "=" + formId, null);
						// True only when a row with this form_id was already there to overwrite.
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
		// Logged outside the try, so every outcome, including skipped writes, is recorded with the
		// form id.
		Logger.logStoreResult(TAG + " DBFormEdit",success,formId);
		return success;
	}


}
