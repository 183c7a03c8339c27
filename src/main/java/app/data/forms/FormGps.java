/*
 * Stores GPS fixes for forms in the form_gps table, each holding a section id, source, time,
 * position and motion values. Static methods take a caller's handle to clear the table, delete
 * every fix of a form, or list the fixes of one form by copying each cursor row into a new object.
 * An object built with the public constructor keeps its handle and writes itself with save. save
 * uses a replacing insert and falls back to an update matched on form and section. Exceptions
 * inside the try blocks are reported to Crashlytics and the app logger, and become false or an
 * empty list.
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

public class FormGps {


	private static final String TAG = "c";

	/**
	 * Null for objects from getGpsByFormId, which therefore cannot save themselves.
	 */
	private SQLiteDatabase database = null;
	private Integer formId = null;
	private Integer sectionId = null;
	private String gpsSource = null;
	private Long timestamp = null;
	private Double longitude = null;
	private Double latitude = null;
	private Double altitude = null;
	private Float accuracy = null;
	private Float speed = null;
	private Float bearing = null;

	
	
	/**
	 * delete never returns a negative count, so any call that does not throw is reported as
	 * success.
	 */
	public static boolean clearAll(SQLiteDatabase database) {
		boolean success = false;
		try{
			int numRows = database.delete("form_gps", null, null);
			if(numRows >= 0) success = true;
		} catch (final Exception ex) {
			FirebaseCrashlytics.getInstance().recordException(ex);
			Logger.logFatal(TAG + " clearAll FormGPS",  ex.getMessage());
			success = false;
		}
		return success;
	}

	/**
	 * Removes all fixes of the form across every section. False means none matched or the call
	 * threw, including on a null formId.
	 */
	public static boolean deleteForm(SQLiteDatabase database,Integer formId) {
		boolean success = false;
		try{
			int numRows = database.delete("form_gps","form_id" +"="+formId.toString(),null);
			if(numRows > 0) success = true;
		} catch (final Exception ex) {
			FirebaseCrashlytics.getInstance().recordException(ex);
			Logger.logFatal(TAG + " deleteFormGPS",  ex.getMessage());
			success = false;
		}

		return success;
	}

	/**
	 * formId must be non-null, because toString runs before the try and a null escapes as an
	 * exception instead of giving an empty list.
	 */
	public static List<FormGps> getGpsByFormId(SQLiteDatabase database,Integer formId) {
		List<FormGps> forms = new ArrayList<FormGps>();
		Cursor cursor = null;
		String sql = "select * from form_gps where form_id="+formId.toString();
		if (database.isOpen() && !database.isReadOnly()) {
			try {
			cursor = database.rawQuery(sql, null);
				// The do-while reads before advancing, so it only starts when at least one row
				// came back.
				if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						FormGps form = new FormGps();
						form.setFormId(cursor.getInt(cursor.getColumnIndex("form_id")));
						form.setSectionId(cursor.getInt(cursor.getColumnIndex("section_id")));
						form.setGpsSource(cursor.getString(cursor.getColumnIndex("gps_source")));
						// The primitive getters mean every loaded number is non-null, unlike
						// objects built by the constructor, which may hold nulls.
						form.setTimestamp(cursor.getLong(cursor.getColumnIndex("ts")));
						form.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
						form.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
						form.setAltitude(cursor.getDouble(cursor.getColumnIndex("altitude")));
						form.setAccuracy(cursor.getFloat(cursor.getColumnIndex("accuracy")));
						form.setSpeed(cursor.getFloat(cursor.getColumnIndex("speed")));
						form.setBearing(cursor.getFloat(cursor.getColumnIndex("bearing")));
						forms.add(form);
					} while (cursor.moveToNext());
				}
			} catch (final Exception ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
				Logger.logFatal(TAG + " getAllFormsGPS",  ex.getMessage());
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
	 * Constructor - used by getGpsByFormId and others
	 */
	private FormGps() {}
	
	/**
	 * Constructor
	 */

	public FormGps(SQLiteDatabase database,
				   Integer formId,
				   Integer sectionId,
				   String gpsSource,
				   Long timestamp,
				   Double longitude,
				   Double latitude,
				   Double altitude,
				   Float accuracy,
				   Float speed,
				   Float bearing) {
		
		this.database = database;
		this.formId = formId;
		this.sectionId=sectionId;
		this.gpsSource=gpsSource;
		this.timestamp = timestamp;
		this.longitude = longitude;
		this.latitude = latitude;
		this.altitude = altitude;
		this.accuracy = accuracy;
		this.speed = speed;
		this.bearing = bearing;
	}

	
	/********************************
	 * Getters and setters
	 ********************************/

	private synchronized void setAccuracy(Float accuracy){this.accuracy=accuracy;}
	private synchronized void setAltitude(Double altitude){this.altitude=altitude;}
	private synchronized void setBearing(Float bearing){this.bearing=bearing;}
	private synchronized void setFormId(Integer formId) {
		this.formId = formId;
	}
	private synchronized void setGpsSource(String gpsSource) {this.gpsSource=gpsSource;}
	private synchronized void setTimestamp(Long timestamp){this.timestamp=timestamp;}
	private void setLatitude(Double latitude){this.latitude=latitude;}
	private synchronized void setLongitude(Double longitude){this.longitude=longitude;}
	private synchronized void setSectionId(Integer sectionId){this.sectionId=sectionId;}
	private synchronized void setSpeed(Float speed){this.speed=speed;}

	public synchronized Float getAccuracy(){return accuracy;}
	public synchronized Double getAltitude(){return altitude;}
	public synchronized Float getBearing(){return bearing;}
	public synchronized String getGpsSource() {return gpsSource; }
	public synchronized Long getTimestamp(){return timestamp;}
	public Double getLatitude() { return latitude;}
	public synchronized Double getLongitude() {return longitude;}
	public synchronized Integer getSectionId(){return sectionId;}
	public synchronized Float getSpeed(){return speed;}
	
	/**
	 * Nothing is written unless formId is positive and the handle is present, open and writable.
	 */
	public Boolean save() {
		boolean success = false;
		if (database != null && database.isOpen() && !database.isReadOnly()) {
			try {
				ContentValues values = new ContentValues();
				if(formId != null && formId > 0) {
					values.put("form_id", formId);
					values.put("section_id", sectionId);
					values.put("gps_source", gpsSource);
					values.put("ts",timestamp);
					values.put("longitude",longitude);
					values.put("latitude",latitude);
					values.put("altitude",altitude);
					values.put("accuracy",accuracy);
					values.put("speed",speed);
					values.put("bearing",bearing);
					// With CONFLICT_REPLACE, SQLite deletes a row that clashes on a unique or
					// primary key and inserts the new one, so a key clash alone does not produce
					// -1 here.
					success = database.insertWithOnConflict("form_gps", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
					if (!success) {
						// Insert failed, so try updating an existing row instead
						final int result = database.update("form_gps", values, "form_id" + "=" + formId + " AND section_id=?", new String[]{String.valueOf(sectionId)});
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
		// Logged after both branches, so failed and skipped writes are recorded too.
		Logger.logStoreResult(TAG + " DBFormGPS",success,formId);
		return success;
	}
	
	 

}
