/*
 * Builds one nested JSON document: a form object holding a SECTIONS array, each section holding a
 * MODULES array, and each module holding its items, pictures and options. The work is spread over
 * shared mutable fields that the subclass constructors and the reset methods create, and each add
 * or set call writes into whichever section, module or item is current. Callers go section by
 * section: resetSection, then for each module resetModuleLists, the module calls and the subclass
 * finishModule, then finishSection. After the last section, finishSections attaches the sections
 * to the form before it is read. JSON errors are logged and swallowed, so a failed put leaves that
 * key out.
 */
package app.form.json;

import app.form.item.ModuleOptions;
import app.form.item.Selection;
import app.form.view.ModuleSectionView;
import app.util.Logger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormJsonBuilder {
	
	private static final String TAG = "c";
	
	/**
	 * Package-private so subclasses can create and fill them. The base class itself never creates
	 * sections, modules, section or form; each subclass constructor does.
	 */
	JSONArray sections;
	JSONArray modules;
	JSONArray pictures;
	JSONArray items;
	/**
	 * Filled only by addModuleOptions and recreated by resetModuleLists.
	 */
	private JSONArray moduleOptions;
    JSONObject section;
    JSONObject form;
	JSONObject module;
	/**
	 * The item most recently created by a subclass addItem; addItemSelections writes into it.
	 */
	JSONObject item;
		
	/**
	 * Writes into the current module, so resetModuleLists must have run first or module is still
	 * null.
	 */
	public void setModuleInfo(int moduleId, Long mDeviceModuleId, String moduleName) {
		try {	
			module.put("MODULE_ID", moduleId);
			module.put("DEV_MODULE_ID", mDeviceModuleId);
			module.put("MODULE_NAME", moduleName);
		} catch (JSONException e) {
			Logger.logWarning(TAG, e.getMessage());
		}
	}


    /**
     * A null view, or a view without options, adds nothing. Otherwise it appends three fixed
     * entries with codes 1, 2 and 3, each valued "YES" or "NO". Calling it twice before
     * resetModuleLists appends six entries to the same array.
     */
    public void addModuleOptions(ModuleSectionView moduleView) {
        try {

            if (moduleView != null) {
                if (moduleView.getModuleOptions() != null) {

                    ModuleOptions moduleOptions = moduleView.getModuleOptions();

                    JSONObject optionOne = new JSONObject();
                    optionOne.put("MODULE_OPTION_CODE", 1);
                    optionOne.put("MODULE_OPTION_VALUE", moduleOptions.getOptionOne() ? "YES" : "NO");

                    JSONObject optionTwo = new JSONObject();
                    optionTwo.put("MODULE_OPTION_CODE", 2);
                    optionTwo.put("MODULE_OPTION_VALUE", moduleOptions.getOptionTwo() ? "YES" : "NO");

                    JSONObject optionThree = new JSONObject();
                    optionThree.put("MODULE_OPTION_CODE", 3);
                    optionThree.put("MODULE_OPTION_VALUE", moduleOptions.getOptionThree() ? "YES" : "NO");

                    this.moduleOptions.put(optionOne);
                    this.moduleOptions.put(optionTwo);
                    this.moduleOptions.put(optionThree);

                    module.put("MODULE_OPTIONS", this.moduleOptions);
				}
			}
		} catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
		}
	}

	
	/**
	 * Selections go onto the current item, so a subclass addItem must come first. A selection
	 * whose put fails is skipped and the rest are kept. An empty list still sets ITEM_SELECTIONS
	 * to an empty array.
	 */
	public void addItemSelections(List<Selection> selectionList) {
		
		JSONArray itemSelections = new JSONArray();
		for (Selection selection : selectionList) {
			try {	
				JSONObject selectionValue = new JSONObject();
				selectionValue.put("ITEM_SELECTION_VALUE", selection.getValue());
				selectionValue.put("IS_SELECTED", selection.isSelected());
				itemSelections.put(selectionValue);
			} catch (JSONException e) {
				Logger.logWarning(TAG, e.getMessage());
			}
		}
	
		try {	
			item.put("ITEM_SELECTIONS", itemSelections);
		} catch (JSONException e) {
			Logger.logWarning(TAG, e.getMessage());
		}
		
	}
	
	
	/**
	 * Appends to the current module's pictures array, which resetModuleLists creates.
	 */
	public void addPicture(int pictureId) {

		JSONObject picture = new JSONObject();
		try {
			picture.put("PICTURE_ID", pictureId);
			pictures.put(picture);
		} catch (JSONException e) {
			Logger.logWarning(TAG, e.getMessage());	
		}	
	}
	
	public void setSectionInfo(int sequence, int sectionId, String formName, String formDescription) {
		try {
			section.put("SECTION_SEQ", sequence);
			section.put("SECTION_ID", sectionId);
			section.put("SECTION_NAME", formName);
			section.put("SECTION_DESC", formDescription);
		} catch (JSONException e) {
			Logger.logWarning(TAG, e.getMessage());
		}
	}
	

	/**
	 * putLong and putString both set top-level keys on the form itself, outside any section.
	 */
	public void putLong(String key, Long values) {
		try {
			this.form.put(key, values);
		} catch (JSONException e) {
			Logger.logWarning(TAG, e.getMessage());
		}
	}

	public void putString(String key, String value) {
		try {
			form.put(key, value);
		} catch (JSONException e) {
			Logger.logWarning(TAG, e.getMessage());
		}
	}
	
	

	/**
	 * Call this once, after the last finishSection, so SECTIONS holds every appended section.
	 */
	public void finishSections(){
		try {
			form.put("SECTIONS", sections);
		} catch (JSONException e) {
			Logger.logWarning(TAG, e.getMessage());
		}
	}

	/**
	 * MODULES is attached only when at least one module was finished. The section is appended only
	 * if it has any key, so a section with no info and no modules is dropped. resetSection must
	 * follow, or the next calls keep writing into this same object.
	 */
	public void finishSection(){
		try {
			if (modules.length() > 0) {
				section.put("MODULES", modules);
			}
			if (section.length() > 0) {
				sections.put(section);
			}
		} catch (JSONException e) {
			Logger.logWarning(TAG, e.getMessage());
		}
	}
	
	public JSONObject getForm() {
		return form;
	}


	public String toJsonString() {
		return form.toString();
	}

	
	/**
	 * Starts a fresh module. pictures, items and moduleOptions are created here, so module methods
	 * that touch them need this call first.
	 */
	public void resetModuleLists() {
		pictures = new JSONArray();
		items = new JSONArray();
		moduleOptions = new JSONArray();
		module = new JSONObject();
	}
	
	public void resetSection() {
		section = new JSONObject();
		modules = new JSONArray();
	}

	
}
