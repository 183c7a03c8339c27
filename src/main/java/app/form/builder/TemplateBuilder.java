/*
 * Reads a form template in JSON and builds the parts of the form screen from it. The JSON
 * constructor records the template name and id plus the SECTIONS array. createSectionFragments
 * then makes one page fragment and one ReportSettings entry per section, and getSectionModules
 * gives each section's MODULES array. buildModule or buildFirstModule turns one module object into
 * a ModuleSectionView. Each ITEMS entry's type code becomes a view type, an item object is built
 * from the entry, and ModuleView inserts its view, followed by the title and the menu. The
 * form-based constructor leaves the template fields unset, so the section methods need the JSON
 * constructor.
 */
package app.form.builder;

import android.content.Context;
import android.os.Bundle;

import com.mivolix.transitforms.activities.ActivityForm;

import app.util.Logger;
import app.form.view.ModuleSectionView;
import app.forms.ui.FormPageFragment;
import app.form.item.CheckBoxItem;
import app.form.item.RadioGroupItem;
import app.form.item.SeekBarItem;
import app.form.item.SpinnerItem;
import app.form.item.TextInputItem;
import app.form.item.TextItem;
import app.form.loader.OptionCodes;
import app.form.settings.ReportSettings;
import app.form.settings.TemplateInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateBuilder {
  private static final String LOG_TAG = "a";
  private JSONArray sections;
  private TemplateInfo templateInfo;
  private JSONObject template;
  private final Context context;
  /**
   * Passed unchanged into each item object built by createItem.
   */
  private final Boolean editable;
  private List<ReportSettings> sectionList;
  private ActivityForm form;

  /**
   * Leaves template, templateInfo, sections and sectionList null, so only the module builders use
   * this constructor's state.
   */
  public TemplateBuilder(Context context, ActivityForm form, Boolean isEditable) {
    this.context = context;
    this.form = form;
    this.editable = isEditable;
  }

  /**
   * form stays null here and is passed on as null to each ModuleView.
   */
  public TemplateBuilder(Context context, JSONObject template, Boolean isEditable) {
    this.template = template;
    this.context = context;
    // template must be assigned before getSections runs, since getSections reads the field.
    this.templateInfo = createTemplateInfo(template);
    this.sections = getSections();
    this.sectionList = new ArrayList<>();
    this.editable = isEditable;
  }

  /**
   * For items TEXT, an unmapped code, SPINNER: TEXT goes in at 0 and position becomes 1, the
   * unmapped one adds nothing so position stays 1, and SPINNER goes in at 1 so position becomes 2.
   * The title then goes in at 0 and pushes them all down by one.
   */
  private void addItems(JSONArray items, ModuleView moduleView) {
    int position = 0;
    for (int i=0; i<items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      int inputType = item.optInt("ITEM_TYPE_CODE", -1);
      // A missing ITEM_TYPE_CODE is looked up as -1.
      String viewType = OptionCodes.inputTypeForCode(inputType);

      // Each item goes in right after the views of the earlier items; a type with no view adds
      // none, so position counts the views added.
      int added = moduleView.getModule().getModuleAreaView().getChildCount();
      moduleView.addItem(viewType, createItem(viewType,item), position);
      position += moduleView.getModule().getModuleAreaView().getChildCount() - added;
    }
    int moduleNameIndex = 0;
    // Inserted after the items but at index 0, so it ends up above all item views.
    moduleView.addItem(ModuleView.TypeModuleName, null, moduleNameIndex);

    // The menu index comes right after the items
    int moduleMenuIndex = items.length() + 1;
    // ModuleView ignores this index for the menu type and adds the menu through the section's
    // content method.
    moduleView.addItem(ModuleView.TypeModuleMenu, null, moduleMenuIndex);
  }

  /**
   * Missing fields default to "N/A" and -1, and the creation time is the current wall-clock time
   * in milliseconds.
   */
  private TemplateInfo createTemplateInfo(JSONObject jsonBuild) {
    String TemplateName = jsonBuild.optString("TEMPLATE_NAME", "N/A");
    Integer DevTemplateId = jsonBuild.optInt("DEV_TEMPLATE_ID", -1);
    TemplateInfo newTemplateInfo = new TemplateInfo(TemplateName,System.currentTimeMillis());
    newTemplateInfo.setDevTemplateId(DevTemplateId);
    return  newTemplateInfo;
  }

  private JSONArray getModulesArray(JSONObject jsonBuild) {
    String modName = "MODULES";
    // Null when the section has no MODULES array.
    return jsonBuild.optJSONArray(modName);
  }
  private JSONArray getSections() {
    String modName = "SECTIONS";
    // Null when the template has no SECTIONS array.
    return template.optJSONArray(modName);
  }

  /**
   * Types without an item class here, including the title and menu types, get a bare Object that
   * ModuleView never reads.
   */
  private Object createItem(String viewType, JSONObject item) {
    Object newItem = new Object();

    switch(viewType) {
      case ModuleView.TypeTextInput:
        newItem = new TextInputItem(item, editable);
        break;
      case ModuleView.TypeSpinner:
        newItem = new SpinnerItem(item, editable);
        break;
      case ModuleView.TypeCheckBox:
        newItem = new CheckBoxItem(item, editable);
        break;
      case ModuleView.TypeRadioGroup:
        newItem = new RadioGroupItem(item, editable);
        break;
      case ModuleView.TypeSlider:
        newItem = new SeekBarItem(item, editable);
        break;
      case ModuleView.TypeModuleSignature:
        newItem = new TextItem(item, editable);
        break;
      default:
    }
    return newItem;
  }

  /**
   * Returns null when moduleItems is null or when ITEMS or MODULE_OPTIONS is missing or not an
   * array. In that case getJSONArray throws, the warning is logged, and modOut stays unset.
   */
  public ModuleSectionView buildModule(JSONObject moduleItems, Long deviceModId) {
    ModuleView modOut = null;

    if (moduleItems != null) {
      try {
        String moduleName = moduleItems.optString("MODULE_NAME", "N/A");
        int moduleId = moduleItems.optInt("MODULE_ID", -1);
        JSONArray items = moduleItems.getJSONArray("ITEMS");
        JSONArray moduleOptions = moduleItems.getJSONArray("MODULE_OPTIONS");
        modOut = new ModuleView(context, form, moduleName, moduleOptions);
        // The device module id is set before addItems because a signature input builds its folder
        // from it inside addItem.
        modOut.getModule().setmDeviceModuleId(deviceModId);
        modOut.getModule().setModuleId(moduleId);
        addItems(items, modOut);
      } catch (JSONException jex) {
        Logger.logWarning(LOG_TAG, jex.getMessage());
      }
    }
    return modOut != null ? modOut.getModule() : null;
  }

  /**
   * Each call appends to sectionList, so a second call would add every section again. The entries
   * line up by index with the returned fragments, and each fragment gets an empty argument bundle.
   */
  public List<FormPageFragment> createSectionFragments() {
    List<FormPageFragment> formPageFragments = new ArrayList<>();
    String sectionDesc;
    String sectionName;
    for (int i=0; i<sections.length(); i++) {
      // Missing name or description fall back to fixed placeholder text, and a missing id falls
      // back to -1.
      sectionDesc = sections.optJSONObject(i).optString("SECTION_DESC", "SECTION DESCRIPTION N/A");
      sectionName = sections.optJSONObject(i).optString("SECTION_NAME", "SECTION NAME N/A");
      int sectionId = sections.optJSONObject(i).optInt("SECTION_ID", -1);
      sectionList.add(new ReportSettings(sectionName, sectionDesc, sectionId));
      FormPageFragment fragment = new FormPageFragment();
      Bundle args = new Bundle();
      fragment.setArguments(args);
      formPageFragments.add(fragment);
    }
    return formPageFragments;
  }

  /**
   * Works like buildModule on the first object of moduleArray; an empty array returns null without
   * logging.
   */
  public ModuleSectionView buildFirstModule(JSONArray moduleArray, Long deviceModId) {
    ModuleView modOut = null;

    if (moduleArray.length() > 0) {
      try {
        JSONObject moduleItems = moduleArray.getJSONObject(0);
        String moduleName = moduleItems.optString("MODULE_NAME", "N/A");
        int moduleId = moduleItems.optInt("MODULE_ID", -1);
        JSONArray items = moduleItems.getJSONArray("ITEMS");
        JSONArray moduleOptions = moduleItems.getJSONArray("MODULE_OPTIONS");
        modOut = new ModuleView(context, form, moduleName, moduleOptions);
        modOut.getModule().setmDeviceModuleId(deviceModId);
        modOut.getModule().setModuleId(moduleId);
        addItems(items, modOut);
      } catch (JSONException jex) {
        Logger.logWarning(LOG_TAG, jex.getMessage());
      }
    }
    return modOut != null ? modOut.getModule() : null;
  }

  public TemplateInfo getTemplateInfo() {
    return this.templateInfo;
  }

  /**
   * One entry per section in order, with null where a section lacks MODULES.
   */
  public List<JSONArray> getSectionModules() {
    List<JSONArray> modules = new ArrayList<>();
    for (int i=0; i<sections.length(); i++) {
      modules.add(getModulesArray((JSONObject)sections.optJSONObject(i)));
    }
    return modules;
  }

  /**
   * Empty until createSectionFragments runs, and null with the form-based constructor.
   */
  public List<ReportSettings> getSectionList() {
    return sectionList;
  }
}
