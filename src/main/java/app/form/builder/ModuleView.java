/*
 * Wraps a module section and fills its content area with input views chosen by a type string. The
 * constructor builds the section from the name and parsed options. addItem maps each type constant
 * to a view class and inserts that view at the given child index, except that the menu goes
 * through the section's own content method and the title view is also stored on the section. The
 * signature type either shows a stored value or adds an input view backed by a folder for the
 * module's files.
 */
package app.form.builder;

import android.content.Context;
import android.widget.LinearLayout;

import com.mivolix.transitforms.activities.ActivityForm;

import app.form.view.CheckBoxGroupView;
import app.form.view.FormFieldView;
import app.form.view.ImagePickerView;
import app.form.view.ModuleSectionView;
import app.form.view.ModuleTitleView;
import app.form.view.RadioGroupView;
import app.form.view.SliderView;
import app.form.view.SpinnerFieldView;
import app.form.view.TextInputView;
import app.form.item.ItemBase;
import app.form.item.ModuleOptions;
import app.form.item.TextItem;
import app.form.signature.SignatureItemView;
import app.dialog.FormFiles;

import java.io.File;

import org.json.JSONArray;

public class ModuleView extends LinearLayout {
  /**
   * Type strings that addItem switches on; a type matching none of them adds no view.
   */
  public static final String TypeTextInput = "TEXT";
  public static final String TypeSpinner = "SPINNER";
  public static final String TypeCheckBox = "CHECKBOX";
  public static final String TypeRadioGroup = "RADIO_GROUP";
  public static final String TypeSlider = "SEEK_BAR";
  public static final String TypeModuleName = "MODULE_NAME";
  public static final String TypeModuleMenu = "MODULE_MENU";
  public static final String TypeModuleSignature = "MODULE_SIGNATURE";
  private final Context context;
  private ModuleSectionView module;
  private ActivityForm form;


  public ModuleView(Context context, ActivityForm form, String name, JSONArray options) {
    super(context);
    this.context = context;
    this.form = form;
    module = new ModuleSectionView(context, form, name, new ModuleOptions(options));
  }

  /**
   * index is the child position in the module area, and views already at or after it shift down by
   * one. A null type throws from the string switch.
   */
  public void addItem(String type, Object item, Integer index) {
    switch(type) {
      case TypeTextInput:
        module.getModuleAreaView().addView(new TextInputView(context, item).getItem(), index);
        break;
      case TypeSpinner:
        module.getModuleAreaView().addView(new SpinnerFieldView(context, item).getItem(), index);
        break;
      case TypeCheckBox:
        module.getModuleAreaView().addView(new CheckBoxGroupView(context, item).getItem(), index);
        break;
      case TypeRadioGroup:
        module.getModuleAreaView().addView(new RadioGroupView(context, item).getItem(), index);
        break;
      case TypeSlider:
        module.getModuleAreaView().addView(new SliderView(context, item).getItem(), index);
        break;
      case TypeModuleName:
        // The title view is kept on the section as well as being added to the area.
        module.moduleTitleView = new ModuleTitleView(context);
        module.getModuleAreaView().addView(module.moduleTitleView.getItem(), index);
        break;
      case TypeModuleMenu:
        // The menu ignores index and is added through the section's own content method.
        module.addContent(new ImagePickerView(module, context, form).getItem());
        break;
      case TypeModuleSignature:
        // A stored signature is shown as is, otherwise a view writing into the module's folder
        if (item instanceof TextItem) {
          // Both hasValue and a non-empty value are required, so an empty stored value still gets
          // an input view.
          ItemBase signatureItem = (TextItem)item;
          if (signatureItem.hasValue() && !signatureItem.getValue().isEmpty()) {
            module.getModuleAreaView().addView(new SignatureItemView(context, signatureItem.getLabel(), signatureItem.getValue(), signatureItem.getId()), index);
          } else {
            // Needs a non-null form with its form settings. The folder is keyed by the form's own id,
            // section sequence number and device module id, so those must be set before the item
            // is added.
            FormFiles formFiles = new FormFiles(Long.toString(form.formSettings.getId().intValue()));
            // Both ids are passed as decimal strings, and the path of the returned folder is what
            // the input view is given.
            File moduleDir = formFiles.getModuleDir(Integer.toString(this.module.getSectionSequenceNumber()),Long.toString(this.module.getmDeviceModuleId()));
            module.getModuleAreaView().addView(new FormFieldView(form, context, item, moduleDir.getPath()), index);
          }
        }
        break;
    }
  }

  /**
   * addItem fills this section, while the ModuleView itself never receives child views.
   */
  public ModuleSectionView getModule() {
    return module;
  }
}
