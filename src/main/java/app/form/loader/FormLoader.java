/*
 * Turns a stored form JSON into a FormSummary tree as soon as it is constructed. Template fields
 * come first, then each section becomes a FormStep. Each of that section's modules becomes a
 * FormPage, holding answer objects built from the module items and Question entries for picture
 * files found on disk. The list helpers turn a missing array into an empty list and skip
 * non-object entries. getFormFields then flattens the tree into one list. loadTemplate must run
 * before loadSections, because sections are appended to the summary it creates and picture paths
 * use that summary's index.
 */
package app.form.loader;

import app.dialog.FormFiles;
import app.form.item.Selection;
import app.forms.model.ChoiceList;
import app.forms.model.CodeItem;
import app.forms.model.FormFile;
import app.forms.model.FormPage;
import app.forms.model.FormStep;
import app.forms.model.FormSummary;
import app.forms.model.OptionList;
import app.forms.model.PercentItem;
import app.forms.model.ProgressItem;
import app.forms.model.Question;
import app.forms.model.TextField;
import app.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormLoader {
    private static final String LOG_TAG = "b";
    private final JSONObject source;
    private FormSummary form;


    public FormLoader(JSONObject source) {
        this.source = source;
        // Order matters: loadSections and addPictures dereference form, which is null until
        // loadTemplate runs.
        loadTemplate();
        loadSections(listSections());
    }

    /**
     * Unlike the other list helpers, a bad entry here is printed as a stack trace rather than
     * logged through Logger.
     */
    private List<JSONObject> listModuleItems(JSONObject module) {
        JSONArray moduleItems = module.optJSONArray("MODULE_ITEMS");
        List<JSONObject> items = new ArrayList<>();
        if (moduleItems != null) {
            for (int x = 0; x < moduleItems.length(); x++) {
                try {
                    items.add(moduleItems.getJSONObject(x));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return items;
    }

    private List<JSONObject> listModulePictures(JSONObject module) {
        JSONArray pictures = module.optJSONArray("MODULE_PICTURES");
        List<JSONObject> modulePictures = new ArrayList<>();
        if (pictures != null) {
            for (int x = 0; x < pictures.length(); x++) {
                try {
                    modulePictures.add(pictures.getJSONObject(x));
                } catch (JSONException e) {
                    Logger.logWarning(LOG_TAG, e.getMessage());
                }
            }
        }
        return modulePictures;
    }

    private List<JSONObject> listModules(JSONObject section) {
        JSONArray modules = section.optJSONArray("MODULES");
        List<JSONObject> templateModules = new ArrayList<>();
        if (modules != null) {
            for (int x = 0; x < modules.length(); x++) {
                try {
                    templateModules.add(modules.getJSONObject(x));
                } catch (JSONException e) {
                    Logger.logWarning(LOG_TAG, e.getMessage());
                }
            }
        }
        return templateModules;
    }

    private List<JSONObject> listSections() {
        JSONArray sections = source.optJSONArray("SECTIONS");
        List<JSONObject> templateSections = new ArrayList<>();
        if (sections != null) {
            for (int x = 0; x < sections.length(); x++) {
                try {
                    templateSections.add(sections.getJSONObject(x));
                } catch (JSONException e) {
                    Logger.logWarning(LOG_TAG, e.getMessage());
                }
            }
        }
        return templateSections;
    }

    /**
     * Returns early without touching the list when ITEM_SELECTIONS is absent. Each entry's value
     * defaults to N/A and its flag to false.
     */
    private void addSelections(List<Selection> selections, JSONObject object) {
        JSONArray jsonSelections = object.optJSONArray("ITEM_SELECTIONS");
        if (jsonSelections == null) {
            return;
        }
        for (int x = 0; x < jsonSelections.length(); x++) {
            JSONObject selection = jsonSelections.optJSONObject(x);
            String value = selection.optString("ITEM_SELECTION_VALUE", "N/A");
            Boolean state = selection.optBoolean("IS_SELECTED", FormConstants.DEFAULT_FLAG);
            selections.add(new Selection(value, state));
        }
    }

    private String readSpinnerDataType(JSONObject object) {
        return object.optString("SPINNER_DATA_TYPE", "N/A");
    }

    private void loadTemplate() {
        int templateId = source.optInt("DEV_TEMPLATE_ID", -1);
        String templateName = source.optString("TEMPLATE_NAME", "N/A");
        String completedBy = source.optString("FORM_COMPLETED_BY", "N/A");
        // Start and end times default to -1 when absent, and are stored as the record id and the
        // portal id respectively.
        Long startedAt = source.optLong("FORM_START_TIME", FormConstants.DEFAULT_ID);
        Long finishedAt = source.optLong("FORM_END_TIME", FormConstants.DEFAULT_ID);
        form = new FormSummary(templateName, templateId);
        form.setRecordId(startedAt);
        form.setPortalId(finishedAt);
        form.setCompletedBy(completedBy);
    }

    private void loadSections(List<JSONObject> loadedSections) {
        for (int x = 0; x < loadedSections.size(); x++) {
            JSONObject section = loadedSections.get(x);
            // SECTION_SEQ, or -1, is stored as the step's progress; addPictures later uses it as a
            // path segment.
            int seq = section.optInt("SECTION_SEQ", -1);
            String name = section.optString("SECTION_NAME", "N/A");
            String desc = section.optString("SECTION_DESC", "N/A");
            FormStep step = new FormStep(name, desc);
            step.setProgress(seq);
            addPages(step, listModules(section));
            form.getSections().add(step);
        }
    }

    private void addPages(FormStep step, List<JSONObject> modules) {
        for (int x = 0; x < modules.size(); x++) {
            JSONObject module = modules.get(x);
            // DEV_MODULE_ID is stored as the page position and becomes a path segment for this
            // module's pictures.
            int id = module.optInt("DEV_MODULE_ID", -1);
            String title = module.optString("MODULE_NAME", "N/A");
            FormPage page = new FormPage(title);
            page.setPosition(id);
            // Items are added before pictures, and the page joins the step only once both are
            // filled.
            addItems(page, listModuleItems(module));
            addPictures(step, page, listModulePictures(module));
            step.getPages().add(page);
        }
    }

    @SuppressWarnings("all")
    private void addItems(FormPage page, List<JSONObject> items) {
        for (int x = 0; x < items.size(); x++) {
            JSONObject object = items.get(x);
            String type = object.optString("ITEM_TYPE_ABBR", "N/A");
            String title = object.optString("ITEM_LABEL", "N/A");
            // Missing values default to N/A here, whereas the item classes default to an empty
            // string.
            String data = object.optString("ITEM_VALUE", "N/A");
            // Any type without a case, such as NUMBER, adds nothing to the page.
            switch (type) {
                case "TEXT":
                    TextField field = new TextField(title, data);
                    page.getAnswers().add(field);
                    break;
                case "SEEK_BAR":
                    PercentItem percentItem = new PercentItem(title, data);
                    page.getAnswers().add(percentItem);
                    break;
                case "MODULE_SIGNATURE":
                    ProgressItem progressItem = new ProgressItem(title, data);
                    page.getAnswers().add(progressItem);
                    break;
                case "SPINNER":
                    CodeItem code = new CodeItem(title, data);
                    // The spinner's data type comes from a SPINNER_DATA_TYPE field on the item
                    // itself, N/A when absent.
                    code.setDataType(readSpinnerDataType(object));
                    page.getAnswers().add(code);
                    break;
                case "RADIO_GROUP":
                    OptionList options = new OptionList(title, data);
                    addSelections(options.getItems(), object);
                    page.getAnswers().add(options);
                    break;
                case "CHECKBOX":
                    ChoiceList choiceList = new ChoiceList(title, data);
                    addSelections(choiceList.getItems(), object);
                    page.getAnswers().add(choiceList);
                    break;
            }
        }
    }

    private void addPictures(FormStep section, FormPage page, List<JSONObject> pictures) {
        for (int x = 0; x < pictures.size(); x++) {
            JSONObject pic = pictures.get(x);
            int id = pic.optInt("PICTURE_ID", -1);
            // Picture paths come from the form index, section progress, page position and picture
            // id. For example, picture 7 of module 12 in section 2 asks for getPageFile with 2, 12
            // and 7.
            FormFiles tool = new FormFiles(String.valueOf(form.getIndex()));
            File pictureFile = tool.getPageFile(
                    String.valueOf(section.getProgress()),
                    String.valueOf(page.getPosition()),
                    String.valueOf(id)
            );
            // Pictures whose file does not exist are skipped silently, so the page lists only
            // files present on disk.
            if (tool.fileExists(pictureFile.getPath())) {
                page.getQuestions().add(new Question(pictureFile.getPath()));
            }
        }
    }

    public FormSummary getForm() {
        return form;
    }

    /**
     * Rebuilds the list on every call. It holds the form, then for each section its step, followed
     * by each page with that page's answers and questions, in stored order.
     */
    public List<Object> getFormFields() {
        List<Object> fields = new ArrayList<>();
        fields.add(form);
        for (int x = 0; x < form.getSections().size(); x++) {
            FormStep section = form.getSections().get(x);
            fields.add(section);
            for (int y = 0; y < section.getPages().size(); y++) {
                FormPage page = section.getPages().get(y);
                fields.add(page);
                fields.addAll(page.getAnswers());
                fields.addAll(page.getQuestions());
            }
        }
        // setValues is called before the FormFile is appended, and the FormFile always ends the
        // returned list.
        form.setValues(fields);
        FormFile formFile = new FormFile(String.valueOf(form.getIndex()));
        fields.add(formFile);
        return fields;
    }
}
