/*
 * Builds the general item variant of the form document. Each module lists typed, labelled items
 * and its pictures. addItem appends right away, and later per-item calls decorate the item just
 * added.
 */
package app.form.json;

import app.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemModuleBuilder extends FormJsonBuilder {

	private static final String TAG = "a";

	public ItemModuleBuilder() {
		super();
		sections = new JSONArray();
		modules = new JSONArray();
		section = new JSONObject();
		form = new JSONObject();
	}
	
	public void addItem(int itemId, int itemtypeCode, String itemType, String label, String itemValue) {
		try {
			item = new JSONObject();
			item.put("ITEM_ID", itemId);
			item.put("ITEM_TYPE_ABBR", itemType);
			item.put("ITEM_TYPE_CODE", itemtypeCode);
			item.put("ITEM_LABEL", label);
			item.put("ITEM_VALUE", itemValue);
			items.put(item);
		} catch (JSONException e) {
			Logger.logWarning(TAG, e.getMessage());
		}
	}
	
	/**
	 * Applies to the most recently added item, so it must directly follow the matching addItem.
	 */
	public void setSpinnerDataType(String dataType) {
		try {
			item.put("SPINNER_DATA_TYPE", dataType);
		} catch (JSONException e) {
			Logger.logWarning(TAG, e.getMessage());
		}
	}
	
	
	/**
	 * Unlike the GPS builder, this also writes MODULE_PICTURES, so resetModuleLists must have
	 * created pictures.
	 */
	public void finishModule() {
		try {
			module.put("MODULE_ITEMS",items);
			module.put("MODULE_PICTURES", pictures);
		} catch (JSONException e) {
			Logger.logWarning(TAG, e.getMessage());
		}
		modules.put(module);
	}
	

}
