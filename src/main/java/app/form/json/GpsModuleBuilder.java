/*
 * Builds the GPS variant of the form document. Its modules carry only IDs and plain items. The
 * stored GPS points of one form are read from the database and written into a top-level GPS array.
 * The constructor creates the form, section and GPS containers, and the overridden reset keeps
 * module output to MODULE_ID, DEV_MODULE_ID and MODULE_ITEMS.
 */
package app.form.json;

import android.content.Context;

import app.core.TransitCheckApplication;
import app.data.forms.FormGps;
import com.mivolix.android.safefleet.R;
import app.util.Logger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GpsModuleBuilder extends FormJsonBuilder {


	
	private static final String TAG = "d";
	private JSONArray gpsArray;

	public GpsModuleBuilder() {
		super();
		sections = new JSONArray();
		modules = new JSONArray();
		section = new JSONObject();
		gpsArray = new JSONArray();
		form = new JSONObject();
	}
	
	/**
	 * Unlike the base version, this does not create pictures or moduleOptions; only items and
	 * module are renewed per module.
	 */
	@Override
	public void resetModuleLists() {
		items = new JSONArray();
		module = new JSONObject();
	}
	
	
	/**
	 * Each stored point becomes one object keyed by SECTION_ID plus keys read from string
	 * resources. The catch covers any Exception, database errors included. A failure partway
	 * leaves earlier points in gpsArray but never sets the GPS key. gpsArray is never cleared, so
	 * a second call appends the same points again.
	 */
	public void addGpsSections(int formId){
		try {

			List<FormGps> formGpsList = FormGps.getGpsByFormId(TransitCheckApplication.getInstance().getReadableDatabase(), formId);
		    Context context =   TransitCheckApplication.getInstance().getApplicationContext();
			for (FormGps formGps : formGpsList) {
				
				JSONObject gps = new JSONObject();
				

				gps.put("SECTION_ID", formGps.getSectionId());
				gps.put(context.getString(R.string.gps_latitude_key), formGps.getLatitude());
				gps.put(context.getString(R.string.gps_longitude_key), formGps.getLongitude()); 
				gps.put(context.getString(R.string.gps_accuracy_key), formGps.getAccuracy());
				gps.put(context.getString(R.string.gps_speed_key), formGps.getSpeed());
				gps.put(context.getString(R.string.gps_altitude_key), formGps.getAltitude());
				gps.put(context.getString(R.string.gps_bearing_key), formGps.getBearing());
				gps.put(context.getString(R.string.gps_source_key), formGps.getGpsSource());
				gps.put(context.getString(R.string.gps_timestamp_key), formGps.getTimestamp());
				      
				gpsArray.put(gps);
				
			}
			form.put("GPS", gpsArray);
			
		} catch (Exception e) {
   		 	FirebaseCrashlytics.getInstance().recordException(e);
			Logger.logWarning(TAG, e.getMessage());
		}
		
	}
	
	public void setModuleId(int moduleId, Long mDeviceModuleId) {
		try {	
			module.put("MODULE_ID", moduleId);
			module.put("DEV_MODULE_ID", mDeviceModuleId);
		} catch (JSONException e) {
			Logger.logWarning(TAG, e.getMessage());
		}
	}
	
	/**
	 * The new item is stored in the item field as well as appended, so a following
	 * addItemSelections attaches to it.
	 */
	public void addItem(int itemId, String itemValue) {
		try {
			item = new JSONObject();
			item.put("ITEM_ID", itemId);
			item.put("ITEM_VALUE", itemValue);
			items.put(item);
		} catch (JSONException e) {
			Logger.logWarning(TAG, e.getMessage());
		}
	}
	

	public void setSectionId(int sectionId) {
		try {
			section.put("SECTION_ID", sectionId);
		} catch (JSONException e) {
			Logger.logWarning(TAG, e.getMessage());
		}
	}

	/**
	 * The module is appended even when the put fails. resetModuleLists must run before the next
	 * module, or the same objects are reused.
	 */
	public void finishModule() {
		try {
			module.put("MODULE_ITEMS",items);
		} catch (JSONException e) {
			Logger.logWarning(TAG, e.getMessage());
		}
		modules.put(module);
	}
	

}
