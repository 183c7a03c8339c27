/*
 * Works on the same per-section module lists as the form manager to add and remove module
 * pictures, reset a module to blank, and validate sections. Picture changes go through an
 * ImageRowManager built over the module's picture area and then refresh the adapter. Validation
 * walks each module's form items from FormExporter.collectFormItems and calls validate on every
 * required item.
 */
package app.dialog;

import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.form.ui.ImageRowManager;
import app.form.view.CheckBoxGroupView;
import app.form.view.FormFieldView;
import app.form.view.ImageItemView;
import app.form.view.ModuleSectionView;
import app.form.view.RadioGroupView;
import app.form.view.SliderView;
import app.form.view.SpinnerFieldView;
import app.form.view.TextInputView;

import com.mivolix.transitforms.activities.ActivityForm;

import java.util.ArrayList;
import java.util.List;

public class PictureManager {

    private final ActivityForm activity;
    private final List<List<ModuleSectionView>> sectionModules;
    /**
     * Can be replaced through setAdapter; setPicture allows it to be null, but replacePicture
     * needs it set.
     */
    private RecyclerView.Adapter adapter;

    public PictureManager(ActivityForm activity, RecyclerView.Adapter adapter,
                          List<List<ModuleSectionView>> sectionModules) {
        this.activity = activity;
        this.adapter = adapter;
        this.sectionModules = sectionModules;
    }

    /**
     * Deletes the module's picture files by its section sequence and module id, empties its
     * picture area, then resets every collected form item. The type checks are separate ifs, not
     * else-ifs, so a view that matches several types gets every matching reset. A null module does
     * nothing.
     */
    static void clearPictures(Long templateId, ModuleSectionView moduleSectionView) {
        if(moduleSectionView != null) {

            // clear pictures from file
            FormFiles formFiles = new FormFiles(String.valueOf(templateId));
            formFiles.clearModule(String.valueOf(moduleSectionView.getSectionSequenceNumber()), String.valueOf(moduleSectionView.getmDeviceModuleId()));

            // reset view
            moduleSectionView.getPictureAreaView().removeAllViews();

            // The same collectFormItems list drives validateSection, so both methods cover the
            // same views.
            ArrayList<View> sectionViewList = FormExporter.collectFormItems(moduleSectionView);
            //go through and clear each component
            for (int j = 0; j < sectionViewList.size(); j++) {

                View formItem = sectionViewList.get(j);

                // clear text input view
                if (formItem instanceof TextInputView) {
                    ((TextInputView) formItem).clear();
                }

                // clear slider view
                if (formItem instanceof SliderView) {
                    ((SliderView) formItem).reset();
                }

                if (formItem instanceof SpinnerFieldView) {
                    ((SpinnerFieldView) formItem).resetSelection();
                }

                // clear checkbox controls
                if (formItem instanceof CheckBoxGroupView) {
                    ((CheckBoxGroupView) formItem).clearSelection();
                }

                // clear radio buttons
                if (formItem instanceof RadioGroupView) {
                    ((RadioGroupView) formItem).clearSelection();
                }

                if (formItem instanceof FormFieldView) {
                    ((FormFieldView) formItem).clear();
                }
            }
        }
    }

    /**
     * Adds the image to every module in the section whose id matches, building a fresh
     * ImageRowManager over that module's picture area each time. The adapter refresh is skipped
     * when no adapter has been set.
     */
    public void setPicture(Long id, Uri uri, int section) {

        List<ModuleSectionView> temps = sectionModules.get(section);
        for (int i = 0; i < temps.size(); i++) {
            if (temps.get(i).getmDeviceModuleId().equals(id)) {
                ImageRowManager imageRowManager = new ImageRowManager(temps.get(i).getPictureAreaView(), activity, activity, temps.get(i).getmDeviceModuleId());

                imageRowManager.addImage(uri);
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Only removes: it deletes the stored file for this section, module and picture id and drops
     * that item from the module's picture row, without adding a new image.
     */
    public void replacePicture(Long id, Long pictureId, int section) {
        List<ModuleSectionView> moduleSectionView = sectionModules.get(section);
        for (int i = 0; i < moduleSectionView.size(); i++) {
            if (moduleSectionView.get(i).getmDeviceModuleId().equals(id)) {
                FormFiles formFiles = new FormFiles(Long.toString(activity.formSettings.getDevTemplateId().intValue()));
                formFiles.deleteFile(Integer.toString(section), Long.toString(moduleSectionView.get(i).getmDeviceModuleId().longValue()), Long.toString(pictureId.longValue()));
                ImageRowManager imageRowManager = new ImageRowManager(moduleSectionView.get(i).getPictureAreaView(), activity, activity, moduleSectionView.get(i).getmDeviceModuleId());
                imageRowManager.removeItem(pictureId);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stops at the first invalid section, so later sections are never checked; a form with no
     * sections counts as valid.
     */
    public boolean validateAll() {

        boolean valid = true;

        for (int i = 0; i < sectionModules.size(); i++) {
            // Each call overwrites valid, so the result is that of the last section checked.
            valid = validateSection(i);

            if (!valid) {
                // stop at the first invalid section
                break;
            }
        }

        return valid;
    }

    public boolean validateSection(int sectionIndex) {

        boolean valid = true;
        // perform validation on modules

        for (int i = 0; i < sectionModules.get(sectionIndex).size(); i++) {

            // module view validation
            ModuleSectionView moduleSectionView = sectionModules.get(sectionIndex).get(i);
            ArrayList<View> sectionViewList = FormExporter.collectFormItems(moduleSectionView);
            // Starts true when the module does not require a picture and false when it does; any
            // ImageItemView among its items sets it to true. A module that needs a picture and has
            // none shows a toast and fails the section.
            boolean hasPicture = !moduleSectionView.getModuleOptions().isPictureRequired();

            for (int j = 0; j < sectionViewList.size(); j++) {

                // go through each item in each module
                View formItem = sectionViewList.get(j);

                // check form fields
                if (formItem instanceof TextInputView) {

                    // validate created items
                    TextInputView textInputView = (TextInputView) formItem;

                    if (textInputView.getRequired()) {
                        // validate() runs before valid is tested, so every required field is still
                        // checked after an earlier failure, and valid changes from true to false
                        // only once; the checks below follow the same rule.
                        if (!textInputView.validate() && valid) { // field isn't valid

                            // prevent further processing when first item fails validation
                            valid = false;
                        }
                    }

                }

                if (formItem instanceof SpinnerFieldView) {

                    // spinner field
                    SpinnerFieldView spinnerFieldView = (SpinnerFieldView) formItem;

                    if (spinnerFieldView.isRequired()) {
                        if (!spinnerFieldView.validate() && valid) {

                            // prevent further processing when first item fails validation
                            valid = false;

                        }
                    }
                }

                // radio group validation
                if (formItem instanceof RadioGroupView) {

                    RadioGroupView radioGroupView = (RadioGroupView) formItem;

                    if (radioGroupView.getRequired()) {

                        if (!radioGroupView.validate() && valid) { // radio group isn't valid

                            // prevent further processing when first item fails validation
                            valid = false;
                        }
                    }
                }

                // checkbox group validation
                if (formItem instanceof CheckBoxGroupView) {

                    CheckBoxGroupView checkBoxGroupView = (CheckBoxGroupView) formItem;

                    if (checkBoxGroupView.getRequired()) {

                        if (!checkBoxGroupView.validate() && valid) { // checkbox group isn't valid

                            // prevent further processing when first item fails validation
                            valid = false;
                        }
                    }
                }

                // slider group validation
                if (formItem instanceof SliderView) {

                    SliderView sliderView = (SliderView) formItem;

                    if (sliderView.getRequired()) {

                        if (!sliderView.validate() && valid) { // slider value isn't valid

                            // prevent further processing when first item fails validation
                            valid = false;
                        }
                    }
                }


                // check form field controls
                if (formItem instanceof FormFieldView) {

                    FormFieldView gpsFormFieldView = (FormFieldView) formItem;

                    // field required?
                    if (gpsFormFieldView.isRequired()) {

                        // first failure only
                        if (valid) {
                            // The signature check counts toward valid only while valid is still
                            // true, but showError or clearError runs for every required field
                            // regardless.
                            valid = gpsFormFieldView.hasSignature();
                        }

                        // apply feedback UX to field
                        if (!gpsFormFieldView.hasSignature()) {
                            gpsFormFieldView.showError();
                        } else {
                            gpsFormFieldView.clearError();
                        }
                    }
                }

                // check image row
                if (formItem instanceof ImageItemView) {
                    hasPicture = true;
                    //evaluate picture requirement after all items have been tested for valid state
                }
            }

            // raise error for missing mandatory picture
            if (!hasPicture) {
                // provide ui feedback
                Toast.makeText(activity, "PICTURE IS REQUIRED FOR " + moduleSectionView.getModuleName().toUpperCase() + " MODULE", Toast.LENGTH_SHORT).show();
                // One toast is shown for each module that lacks a required picture, so a single
                // pass can raise several.
                valid = false;
            }
        }

        return valid;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }
}
