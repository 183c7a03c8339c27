/*
 * Builds the variant where each item carries its own list of options. Options collected between
 * addItem and finishItem go into a pending array, and finishItem attaches them to the item and
 * appends it. Modules list their items under ITEMS rather than MODULE_ITEMS. A DEV_TEMPLATE_ID can
 * be set on the form.
 */
package app.form.json;

import app.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionItemBuilder extends FormJsonBuilder {

	private static final String TAG = "b";
	/**
	 * Options for the item being built; finishItem replaces it with a new array.
	 */
	private JSONArray optionsArray;

	public OptionItemBuilder() {
		super();
		sections = new JSONArray();
		modules = new JSONArray();
		section = new JSONObject();
		optionsArray= new JSONArray();
		form = new JSONObject();
	}
	
	public void setTemplateId(Long devTemplateId) {
		try {
			form.put("DEV_TEMPLATE_ID", devTemplateId);
		} catch (JSONException e) {
			Logger.logWarning(TAG, e.getMessage());
		}
	}
	
	/**
	 * Unlike the other builders, this does not append the item; it only becomes part of the module
	 * when finishItem is called.
	 */
	public void addItem(int itemId, int itemTypeCode, String label, String optionValue) {

		try {
			item = new JSONObject();
			item.put("ITEM_ID", itemId);
			item.put("ITEM_TYPE_CODE", itemTypeCode);
			item.put("ITEM_LABEL", label);
			item.put("ITEM_VALUE", optionValue);
		} catch (JSONException e) {
			Logger.logWarning(TAG, e.getMessage());
		}
	}
	
	public void addStringOption(int optionCode, String optionValue) {
		JSONObject options = new JSONObject();
		try {
			options.put("ITEM_OPTION_CODE", optionCode);
			options.put("ITEM_OPTION_VALUE", optionValue);
			optionsArray.put(options);
		} catch (JSONException e) {
			Logger.logWarning(TAG, e.getMessage());	
		}	
	}

	/**
	 * Same as addStringOption, but the value is stored as a JSON boolean instead of a string.
	 */
	public void addBooleanOption(int optionCode, boolean optionValue) {
		JSONObject options = new JSONObject();
		try {
			options.put("ITEM_OPTION_CODE", optionCode);
			options.put("ITEM_OPTION_VALUE", optionValue);
			optionsArray.put(options);
		} catch (JSONException e) {
			Logger.logWarning(TAG, e.getMessage());	
		}	
	}
	
	/**
	 * Order matters: the item is appended with the current options, and only then is a new options
	 * array started for the next item.
	 */
	public void finishItem(){
		try {
			item.put("ITEM_OPTIONS",optionsArray);
		} catch (JSONException e) {
			Logger.logWarning(TAG, e.getMessage());
		}
		items.put(item);
		optionsArray = new JSONArray(); 

	}
	
	public void finishModule() {
		try {
			module.put("ITEMS",items);
			module.put("MODULE_PICTURES", pictures);
		} catch (JSONException e) {
			Logger.logWarning(TAG, e.getMessage());
		}
		modules.put(module);
	}
	
	
}
