/*
 * Keeps the module views of a form's sections in one list per section, and changes those lists as
 * modules are built, restored from a draft, copied or removed. Modules come from the per-section
 * template JSON or from saved draft JSON through TemplateBuilder. createModule and handleAction
 * leave the new view in currentModule and its id in pendingModuleId, and notifyModuleAdded uses
 * both to inform the ExpansionTracker, refresh the adapter and scroll. sectionIndex picks the
 * section most calls work on, and setAdapter and setRecyclerView must be called before modules are
 * added or removed. submitForm and saveToDatabase export the sections held by activity.formState
 * to JSON and write them through database row classes.
 */
package app.dialog;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.TransitCheckApplication;
import app.util.Logger;
import com.mivolix.android.safefleet.R;
import app.form.builder.TemplateBuilder;
import app.res.ids.IdGenerator;
import app.main.form.util.JsonUtil;
import app.data.forms.FormCompleted;
import app.data.forms.FormEdit;
import app.data.forms.PostForm;
import app.data.forms.PostPicture;
import app.data.forms.PostSignature;
import app.forms.ui.FormResultsFragment;
import app.form.item.ModuleOptions;
import app.form.json.GpsModuleBuilder;
import app.form.json.OptionItemBuilder;
import app.form.ui.ExpansionTracker;
import app.form.view.ModuleSectionView;

import com.mivolix.transitforms.activities.ActivityForm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormModuleManager {

    private static final String LOG_TAG = "d";

    private final ActivityForm activity;
    /**
     * One inner list per section, indexed by section number and shared with whoever passed it in.
     * Every index used below must already have an inner list, because the code only calls get and
     * never creates one.
     */
    public final List<List<ModuleSectionView>> sectionModules;
    /**
     * Template JSON for each section, read at sectionIndex whenever a blank module is built.
     */
    private final List<JSONArray> sectionsJson;
    public final ExpansionTracker moduleEvents;
    public LinearLayoutManager layoutManager;

    public int sectionIndex = 0;
    public Long defaultModuleId = 0L;
    /**
     * Id of a module that has been built but not yet announced; notifyModuleAdded sets it back to
     * null.
     */
    public Long pendingModuleId;
    /**
     * Running total kept by increments in createModule and ADD and a decrement in REMOVE. It is
     * never recomputed from the lists, unlike getModuleCount.
     */
    public int moduleCount = 0;
    public ModuleSectionView currentModule;
    public Uri pictureUri;
    public Long pictureId;
    public RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    public final int formType;
    /**
     * Set only as a side effect of walkFiles when it meets a signature entry, so saveToDatabase
     * reads it after collectFiles has run.
     */
    private String signaturePath;
    /**
     * Whether the current section's template requires a module, as set by updateRequiredState;
     * canRemoveModule reads it.
     */
    private boolean hasRequiredModule = false;
    public long moduleId;

    public FormModuleManager(Activity activity, int formType, List<JSONArray> json,
                             List<List<ModuleSectionView>> modules) {
        // The cast limits this class to an ActivityForm; any other Activity throws
        // ClassCastException here.
        this.activity = (ActivityForm) activity;
        this.formType = formType;
        this.sectionsJson = json;
        this.sectionModules = modules;
        this.moduleEvents = new ExpansionTracker();
    }

    /**
     * Expects JSON shaped as {"SECTIONS":[{"MODULES":[...]}]} and builds one view per module. With
     * canCollapse true a module goes to the list of the section it was found in (outer index i);
     * otherwise every module lands in the current sectionIndex list. Only a module that
     * TemplateBuilder cannot build makes the result false. JSON errors are printed and skipped
     * without changing the result, and unparseable input returns true with nothing added.
     */
    private boolean parseSections(String json, Boolean showSectionHeader, Boolean canCollapse){
        // parse json data into items and add views to the container
        JSONObject jsonObj = null;
        boolean status = true;

        try {
            jsonObj = new JSONObject(json);
        } catch (JSONException e) {
            // error in json
            e.printStackTrace();
        }

        if(jsonObj != null) {
            JSONArray sections = jsonObj.optJSONArray("SECTIONS");

            for (int i = 0; i < sections.length(); i++) {
                // section modules
                JSONArray jsonArray = null;
                try {
                    jsonArray = sections.getJSONObject(i).getJSONArray("MODULES");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(jsonArray != null) {
                    for (int j = 0; j < jsonArray.length(); j++){

                        JSONObject sectionItem = null;

                        try {
                            sectionItem = jsonArray.getJSONObject(j);
                            ModuleSectionView templateView = createModule(sectionItem, showSectionHeader);
                            if (templateView != null) {
                                // Only the last module of each section starts expanded: with three
                                // modules, j = 0 and 1 collapse and j = 2 (j + 1 == 3) expands.
                                templateView.setmSectionSequence(i);

                                // determine if view can expand/collapse
                                if(j+1 ==jsonArray.length() ) {
                                    // always show last item
                                    templateView.setExpansion(true);
                                } else {
                                    // close all items
                                    templateView.setExpansion(false);
                                }
                                // add to the parsed section or to the current one
                                if (canCollapse) {
                                    sectionModules.get(i).add(templateView);
                                } else {
                                    sectionModules.get(sectionIndex).add(templateView);
                                }
                                if(showSectionHeader) {
                                    // Pictures are restored only when showSectionHeader is true,
                                    // which is also when createModule keeps the stored
                                    // DEV_MODULE_ID, so the ids used for the picture files match
                                    // the module.
                                    restorePictures(jsonArray.getJSONObject(j), i);
                                }
                            } else {
                                // error in json
                                status = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return status;
    }

    /**
     * Scans the whole current section without stopping, so when ids repeat the last match wins;
     * returns null when no module has the id.
     */
    private ModuleSectionView findModule(Long id){
        ModuleSectionView moduleSectionView = null;

        for (int i = 0; i < sectionModules.get(sectionIndex).size(); i++){
            if (sectionModules.get(sectionIndex).get((i)).getmDeviceModuleId().equals(id)){
                // found module
                moduleSectionView = sectionModules.get(sectionIndex).get(i);
            }
        }
        return moduleSectionView;
    }

    /**
     * Draft data (showSectionHeader true) keeps the module's stored DEV_MODULE_ID, or 0 when it is
     * absent; otherwise a fresh id is generated. currentModule and pendingModuleId are overwritten
     * even when the build fails and returns null, and moduleCount grows only on success.
     */
    private ModuleSectionView createModule(JSONObject section, Boolean showSectionHeader){
        // create device module id
        pendingModuleId = showSectionHeader ? Long.valueOf(section.optLong("DEV_MODULE_ID", 0L)) : IdGenerator.generateId(4);
        TemplateBuilder builder = new TemplateBuilder(activity,activity, true);

        // build component tree
        currentModule = builder.buildModule(section, pendingModuleId);

        // increment module count
        if (currentModule != null){
            moduleCount++;
        }
        return currentModule;
    }

    /**
     * Looks up each picture listed under MODULE_PICTURES in the file FormFiles gives for the
     * template, section, module and picture ids, and hands only files that still exist to the
     * activity's form adapter. A missing PICTURE_ID reads as 0, and a bad picture entry is logged
     * and skipped.
     */
    private void restorePictures(JSONObject section, int sectionNumber) {
        // restore pictures from file

        if(section == null)
            return;

        // module id
        Integer moduleId = section.optInt("DEV_MODULE_ID", 0);

        // restore module pictures
        JSONArray pictures = section.optJSONArray("MODULE_PICTURES");

        if(pictures == null) {
            // picture data is missing
            return;
        }

        // get picture info for module
        for(int i = 0; i < pictures.length(); i++) {

            File file;

            try {
                // picture id
                int pictureId = pictures.getJSONObject(i).optInt("PICTURE_ID");

                // create picture uri
                FormFiles formFiles = new FormFiles(String.valueOf(activity.formSettings.getDevTemplateId()));
                file = formFiles.getPageFile(String.valueOf(sectionNumber), String.valueOf(moduleId), String.valueOf(pictureId));
                if (file.exists()) {
                    Uri uri = Uri.fromFile(file);

                    // add picture to module
                    activity.formAdapter.setPicture(moduleId.longValue(), uri, sectionNumber);
                }

            } catch (JSONException e) {
                Logger.logWarning(LOG_TAG, e.getMessage());
            }
        }
    }

    /**
     * Gathers every leaf entry under the template's form folder into fileList; nothing is added
     * when the folder does not exist.
     */
    private void collectFiles(List<File> fileList) {
        // store the form's pictures in a list

        FormFiles formFiles = new FormFiles(activity.formSettings.getDevTemplateId().toString());
        File directory = formFiles.getFormDir();

        if(directory.exists()) {
            walkFiles(directory, directory.list(), fileList);
        }
    }

    /**
     * Recurses into any entry whose listing is non-empty and adds everything else as a leaf. That
     * covers plain files, for which list returns null, and also empty folders. An entry named
     * signature is never walked or added; signaturePath is set to its signature.jpg instead. For
     * formDir/0/7/3 and formDir/signature, the list holds .../0/7/3 and signaturePath becomes
     * formDir/signature/signature.jpg.
     */
    private void walkFiles(File parent, String[] fileName, List<File> fileList){
        for(String name:fileName){
            if(!name.equals("signature")){
                File file = new File(parent,name);
                if(file.list() != null && file.list().length>0){
                    walkFiles(file,file.list(), fileList);
                }else{
                    fileList.add(file);
                }

            }else{
                signaturePath=new File(parent,name+"/signature.jpg").getPath();

            }

        }
    }

    /**
     * Builds a blank first module for the current section with a fresh id and sets its section
     * number, but adds it to no list; updateRequiredState uses it only to read the section's
     * options.
     */
    private ModuleSectionView createSectionModule(){
        Long id = IdGenerator.generateId(4);
        TemplateBuilder builder = new TemplateBuilder(activity,activity, false);
        ModuleSectionView module = builder.buildFirstModule(sectionsJson.get(sectionIndex), id);
        module.setmSectionSequence(sectionIndex);
        return module;
    }

    /**
     * Runs only when both currentModule and pendingModuleId are set. The tracker receives the new
     * id as both the changed id and the next id, the adapter redraws, and the list scrolls to the
     * last adapter position once the section holds more than one module. Clearing pendingModuleId
     * last makes a second call do nothing until another module is built.
     */
    private void notifyModuleAdded() {
        // check if module has been created and successfully added
        boolean addModuleFlag = currentModule != null & pendingModuleId != null;
        if(addModuleFlag) {

            // notify module controller of change
            moduleEvents.onModuleChanged(ExpansionTracker.ChangeType.ADDED, currentModule, pendingModuleId, pendingModuleId);

            // add the new module
            adapter.notifyDataSetChanged();

            if (sectionModules.get(sectionIndex).size() > 1) {
                // scroll to the new item
                recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
            }
            // reset controller flag
            pendingModuleId = null;
        }
    }

    /**
     * Add and remove modules from  current section
     *
     */
    public void handleAction(String action, Long moduleId) {
        // Actions other than ADD and REMOVE match no case and do nothing; only REMOVE reads
        // moduleId.
        switch(action) {
            // ADD builds a blank module from the section template, appends it to the current
            // section and announces it. When the build fails, nothing is added and no event fires.
            case "ADD":
                pendingModuleId = IdGenerator.generateId(4);
                TemplateBuilder builder = new TemplateBuilder(activity,activity, false);
                currentModule = builder.buildFirstModule(sectionsJson.get(sectionIndex), pendingModuleId);

                if (currentModule != null) {
                    currentModule.setmSectionSequence(sectionIndex);
                    sectionModules.get(sectionIndex).add(currentModule);
                    notifyModuleAdded();
                    moduleCount++;
                }
                break;
            // REMOVE acts only on the first module with a matching id in the current section. The
            // inner break leaves the loop and the outer break leaves the switch, so an unknown id
            // changes nothing.
            case "REMOVE":
                for(int i = 0 ; i < sectionModules.get(sectionIndex).size(); i++){
                    if(sectionModules.get(sectionIndex).get(i).getmDeviceModuleId().equals(moduleId)){
                        // remove module from sequence;
                        ModuleSectionView moduleSection = findModule(moduleId);

                        // The module's stored pictures are deleted before its view is dropped, and
                        // the section folder is cleared too once it is empty. list returns null
                        // for a missing folder, and the null check skips that case.
                        FormFiles formFiles = new FormFiles(Long.toString(activity.formSettings.getDevTemplateId().intValue()));
                        formFiles.clearModule(Integer.toString(sectionIndex),Long.toString(moduleSection.getmDeviceModuleId().longValue()));

                        // check if the folder is empty
                        String[] files = new FormFiles(Long.toString(activity.formSettings.getDevTemplateId().intValue()))
                                .getSectionDir(Integer.toString(sectionIndex)).list();
                        if (files != null && files.length == 0)
                            new FormFiles(Long.toString(activity.formSettings.getDevTemplateId().intValue()))
                                    .clearSection(Integer.toString(sectionIndex));
                        sectionModules.get(sectionIndex).remove(i);
                        moduleCount--;

                        // notify module controller
                        Long nextId = null;
                        // Picks the module that follows the removal. With two or more left it is
                        // the last one, whatever i was; with one left it is that one; with none it
                        // stays null. Removing B from [A,B,C] gives C, removing it from [A,B]
                        // gives A, and removing A from [A] gives null.
                        if(sectionModules.get(sectionIndex).size() >= 2 && i!=0) {
                            nextId = sectionModules.get(sectionIndex).get(sectionModules.get(sectionIndex).size() - 1).getmDeviceModuleId();
                        }else if(sectionModules.get(sectionIndex).size() >= 2 && i==0){
                            nextId = sectionModules.get(sectionIndex).get(sectionModules.get(sectionIndex).size() - 1).getmDeviceModuleId();
                        }else if(sectionModules.get(sectionIndex).size()==1){
                            nextId = sectionModules.get(sectionIndex).get(0).getmDeviceModuleId();
                        }

                        moduleEvents.onModuleChanged(ExpansionTracker.ChangeType.REMOVED, moduleSection, moduleSection.getmDeviceModuleId(), nextId);

                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Builds a throwaway module only to read whether the section requires one. An empty required
     * section gets a real module through ADD, and afterwards currentModule points at the throwaway
     * view, not at the module that was added. Otherwise hasRequiredModule simply copies the
     * template's requirement.
     */
    public void updateRequiredState(){
        // add an initial module if the section requires one

        ModuleSectionView tempView = createSectionModule();
        if(tempView.getModuleOptions().isModuleRequired() && sectionModules.get(sectionIndex).size() < 1) {
            // add initial module automatically
            handleAction("ADD", null);
            hasRequiredModule = true;
            currentModule = tempView;
        } else {
            // flag required modules // used to validate delete action
            hasRequiredModule = tempView.getModuleOptions().isModuleRequired();
        }
    }

    /**
     * Creates section module views until user hits last section of the draft form
     *
     * @param numSegments	number of sections to create
     * @param draftJsonData	json data of the draft form
     * @return	false if a module could not be created from the draft data
     */
    public boolean loadSectionsUpTo(int numSegments, String draftJsonData, Boolean showSectionHeader, Boolean canCollapse){

        // setup json data handler of saved draft form
        JSONObject jsonObject = null;
        // Unparseable draft text returns true with nothing loaded, the same as success; only a
        // module that TemplateBuilder cannot build turns the result false.
        boolean status = true;

        try {
            jsonObject = new JSONObject(draftJsonData);
        } catch (JSONException e) {
            // error reading json data
            Logger.logWarning(LOG_TAG, e.getMessage());
        }

        // nothing to load if draft json data is missing
        if(jsonObject == null) {
            return true;
        }

        JSONArray sections = jsonObject.optJSONArray("SECTIONS");

        // create modules based on segment count
        for (int segNumber = 0; segNumber < numSegments; segNumber++){

            // check segment item object for current segment number
            for(int i = 0; i < sections.length(); i++) {
                // For each segment number the whole SECTIONS array is scanned for entries whose
                // SECTION_SEQ equals it, so array order does not matter. With SECTION_SEQ values 1
                // then 0 and numSegments 2, the second entry loads first. Entries without
                // SECTION_SEQ read as -1 and never load, and two entries with the same number both
                // load.
                int sectionNumber = -1;

                try {
                    sectionNumber = sections.getJSONObject(i).optInt("SECTION_SEQ", -1);

                } catch (JSONException e) {
                    Logger.logWarning(LOG_TAG, e.getMessage());
                }

                if(sectionNumber > -1 && sectionNumber == segNumber) {

                    // create section views
                    JSONArray jsonArray = null;

                    try {
                        jsonArray = sections.getJSONObject(i).getJSONArray("MODULES");

                    } catch (JSONException e) {
                        // error parsing module data in form definition
                        Logger.logWarning(LOG_TAG, e.getMessage());
                    }

                    if(jsonArray != null) {
                        // create views for section and add them to container
                        ModuleSectionView templateView;
                        for(int j = 0; j < jsonArray.length(); j++) {

                            JSONObject sectionItem = null;

                            try {
                                sectionItem = jsonArray.getJSONObject(j);
                                templateView = createModule(sectionItem, showSectionHeader);

                                if(templateView != null) {
                                    // set the section
                                    templateView.setmSectionSequence(segNumber);
                                    // determine if view can expand/collapse
                                    if(j+1 == jsonArray.length()) {
                                        // always show last item
                                        templateView.setExpansion(true);
                                    } else {
                                        // close all items
                                        templateView.setExpansion(false);
                                    }
                                    // add to the loaded section or to the current one
                                    if (canCollapse) {
                                        // With canCollapse set, each module goes to its own
                                        // segment's list; otherwise every restored module is added
                                        // to the current section.
                                        sectionModules.get(segNumber).add(templateView);
                                    } else {
                                        sectionModules.get(sectionIndex).add(templateView);
                                    }
                                    if(showSectionHeader) {
                                        // As in parseSections, pictures come back only when the
                                        // stored module ids were kept.
                                        restorePictures(jsonArray.getJSONObject(j), segNumber);
                                    }

                                } else {
                                    // error in json
                                    status = false;
                                }

                            } catch (JSONException e) {
                                Logger.logWarning(LOG_TAG, e.getMessage());
                            }
                        }
                    }
                }
            }
        }
        return status;
    }

    /**
     * Exports the current section's module with this id as single-section JSON and rebuilds it
     * through parseSections. showSectionHeader false gives it a fresh id, and canCollapse false
     * places it in the current section, so the result is a new module built from that JSON. When
     * no module matches, nothing is exported before finishSections. notifyModuleAdded then
     * announces the last module built, which createModule left in currentModule and
     * pendingModuleId.
     */
    public void finishModule(Long moduleId){
        FormExporter exporter = new FormExporter();
        OptionItemBuilder jsonBuilder = new OptionItemBuilder();

        for (int i = 0; i < sectionModules.get(sectionIndex).size(); i++){
            if (sectionModules.get(sectionIndex).get(i).getmDeviceModuleId().equals(moduleId)){
                exporter.exportPage(jsonBuilder, sectionModules.get(sectionIndex).get(i));
                break;
            }
        }

        jsonBuilder.finishSections();
        String data = jsonBuilder.toJsonString();

        // create the views and add them to container
        if(parseSections(data, false, false)){

            notifyModuleAdded();
        }
    }

    /**
     * Needs currentModule to be set; it holds the module built last, or the throwaway view from
     * updateRequiredState.
     */
    public ModuleOptions getModuleOptions(){
        return currentModule.getModuleOptions();
    }

    /**
     * Returns the state of a module as it relates to user adding/deleting items
     *
     * @return true if user is permitted to remove module
     */
    public boolean canRemoveModule() {
        // stop the user from deleting the last module of a required section
        return !hasRequiredModule || sectionModules.get(sectionIndex).size() > 1;
    }

    /**
     * Counts the views in the current section's list only, so it can differ from moduleCount,
     * which counts additions across all sections.
     */
    public int getModuleCount(){
        sectionModules.get(sectionIndex).size();
        return sectionModules.get(sectionIndex).size();
    }

    /**
     * Stores the results fragment's formData as compacted JSON in a completed-form row. The
     * fragment must be attached under its tag, because findFragmentByTag returns null otherwise. A
     * failed save is only logged.
     */
    public void saveCompletedForm() {

        FormResultsFragment resultsFragment = (FormResultsFragment) activity.getFragmentManager()
                .findFragmentByTag(activity.getString(R.string.tag_results_fragment));

        FormCompleted formCompleted = new FormCompleted(TransitCheckApplication.getInstance().getReadableDatabase(),
                activity.formSettings.getDevTemplateId(), JsonUtil.compact(resultsFragment.formData.toJsonString()),
                activity.formSettings.getTemplateName(), activity.formSettings.getEndTime(),
                activity.formSettings.getCompletedBy(), activity.formSettings.getStaffId());

        // store data in completed form location
        if (!formCompleted.save()) {
            Logger.logWarning(LOG_TAG, "Unable to save completed form");
        }
    }

    /**
     * Pairs each section list in activity.formState with the activity.sections entry at the same
     * index, so activity.sections needs at least as many entries.
     */
    public void submitForm(){
        FormExporter exporter = new FormExporter();

        OptionItemBuilder builder = new OptionItemBuilder();

        for(int i = 0; i<activity.formState.sectionModules.size();i++){
            exporter.exportSections(builder,activity.formState.sectionModules.get(i),activity.sections.get(i));
        }
        // add form properties
        builder.setTemplateId(activity.formSettings.getDevTemplateId().longValue());
        builder.putString("TEMPLATE_NAME", activity.formSettings.getTemplateName());
        builder.putLong("FORM_START_TIME", activity.formSettings.getStartTime());
        builder.putLong("FORM_END_TIME", activity.formSettings.getEndTime());
        builder.putString("FORM_COMPLETED_BY", activity.formSettings.getCompletedBy());
        builder.finishSections();

        // Locale.US keeps the upper-casing independent of the device language, which would
        // otherwise change letters such as i under a Turkish locale.
        String templateName = activity.formSettings.getTemplateName().toUpperCase(Locale.US);
        String jsonData = JsonUtil.compact(builder.toJsonString());
        Long startTime = activity.formSettings.getStartTime();
        String fCompletedBy= activity.formSettings.getCompletedBy();
        Integer staffId = activity.formSettings.getStaffId();
        Long templateId = activity.formSettings.getTemplateId();

        FormEdit formEdit = new FormEdit(TransitCheckApplication.getInstance().getReadableDatabase(),
                activity.formSettings.getDevTemplateId(),jsonData, templateName, startTime, fCompletedBy, staffId,templateId.intValue());

        formEdit.save();
    }

    /**
     * Writes the summary JSON, including GPS sections, as a PostForm row, then one PostPicture row
     * per file found under the form folder, then a PostSignature row. The form row gets FLAG_NO
     * when any picture file exists and FLAG_YES when there is none. collectFiles must run before
     * the signature row is built, because walking the folder is what sets signaturePath.
     */
    public void saveToDatabase() {
        // save form data to post form table
        SQLiteDatabase database = TransitCheckApplication.getInstance().getReadableDatabase();

        FormExporter exporter = new FormExporter();
        // collect data for modules
        GpsModuleBuilder builder = new GpsModuleBuilder();

        for (int i = 0; i < activity.formState.sectionModules.size(); i++) {
            exporter.exportSectionsSummary(builder, activity.formState.sectionModules.get(i), activity.sections.get(i));
        }

        // add form properties
        Long startTime = activity.formSettings.getStartTime();
        Long endTime = activity.formSettings.getEndTime();

        builder.putLong("DEV_TEMPLATE_ID",activity.formSettings.getDevTemplateId().longValue());
        builder.putLong("TEMPLATE_ID", activity.formSettings.getTemplateId().longValue());
        builder.putString("SUBMITTING_STAFF_ID", activity.formSettings.getStaffId().toString());
        builder.putString("VEHICLE_ID", activity.formSettings.getVehicleId().toString());

        builder.putLong("FORM_START_TIME", startTime);
        builder.putLong("FORM_END_TIME", endTime);
        builder.addGpsSections(activity.formSettings.getDevTemplateId());
        builder.finishSections();

        // check for pictures
        List<File> fileList = new ArrayList<>();
        collectFiles(fileList);

        PostForm postedForm;

        // get simple json data
        String data = JsonUtil.compact(builder.toJsonString());

        if(fileList.size() > 0) {
            // data has pictures
            postedForm = new PostForm(database, activity.formSettings.getDevTemplateId(), data, PostForm.FLAG_NO);

        } else {
            // data has no pictures
            postedForm = new PostForm(database, activity.formSettings.getDevTemplateId(), data, PostForm.FLAG_YES);
        }

        postedForm.save();

        // store pictures
        for (int i = 0; i < fileList.size(); i++) {
            PostPicture postedPicture = new PostPicture(database, activity.formSettings.getDevTemplateId(), fileList.get(i).getPath());
            postedPicture.store();
        }
        PostSignature postSignature=new PostSignature(database,activity.formSettings.getDevTemplateId(),signaturePath);
        postSignature.store();

    }

    /**
     * Needed before ADD, REMOVE or finishModule, which all refresh it directly.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Needed by the scroll in notifyModuleAdded once a section has more than one module.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }
}
