/*
 * Turns a tree of form views into builder calls that export a report. collectFormItems walks the
 * tree depth first and returns the matching form views, with each child's items ahead of their
 * parent. The export methods then dispatch on each view's runtime type to write module info,
 * pictures, items, options and selections. Each export wraps its work in resetSection and
 * finishSection, and each section view in resetModuleLists and finishModule, so builder calls keep
 * that nesting. The three builders get different shapes: full items with options, typed items with
 * type names, or plain item id and value pairs.
 */
package app.dialog;

import android.view.View;
import android.view.ViewGroup;

import app.form.item.Selection;
import app.form.json.GpsModuleBuilder;
import app.form.json.ItemModuleBuilder;
import app.form.json.OptionItemBuilder;
import app.form.signature.SignatureItemView;
import app.form.view.CheckBoxGroupView;
import app.form.view.FormFieldView;
import app.form.view.ImageItemView;
import app.form.view.ModuleSectionView;
import app.form.view.RadioGroupView;
import app.form.view.SliderView;
import app.form.view.SpinnerFieldView;
import app.form.view.TextInputView;
import app.form.settings.ReportSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no fields, so its export methods keep no state between calls; all state lives in the
 * builder passed in.
 */
public class FormExporter {

    /**
     * Flattens the tree with collectViews and reports whether any view in it is a FormFieldView; a
     * leaf FormFieldView passed directly is found because collectViews returns a leaf as a
     * one-element list.
     */
    public static boolean hasSignatureView(final View view) {
        ArrayList<View> views = collectViews(view);

        return containsSignatureView(views);
    }

    /**
     * Stops at the first FormFieldView; an empty list gives false.
     */
    public static boolean containsSignatureView(ArrayList<View> views) {
        for (View _view : views) {
            if (_view instanceof FormFieldView) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only the first FormFieldView in list order decides the result: its hasSignature value is
     * returned even if later FormFieldViews differ, and a list without one gives false.
     * exportSections uses this to set the flag passed to every text item of a section.
     */
    public static boolean isSignatureRequired(ArrayList<View> views) {
        for (View view : views) {
            if (view instanceof FormFieldView) {
                return ((FormFieldView) view).hasSignature();
            }
        }

        return false;
    }

    /**
     * Works like hasSignatureView but looks for a SignatureItemView anywhere in the flattened
     * tree.
     */
    public static boolean hasModuleSignatureView(final View view) {
        ArrayList<View> views = collectViews(view);
        return containsModuleSignatureView(views);
    }

    public static boolean containsModuleSignatureView(ArrayList<View> views) {
        for (View _view : views) {
            if (_view instanceof SignatureItemView) {
                return true;
            }
        }

        return false;
    }

    /**
     * Flattens depth first; a non-group returns just itself. For a group, each child adds the
     * group followed by that child's own flattened views, so the group repeats once per child and
     * a group with no children adds nothing, not even itself. Example: group G with leaf children
     * A and B gives [G, A, G, B]. The contains methods here only test membership, so the repeats
     * do not change their answers.
     */
    public static ArrayList<View> collectViews(final View view) {
        if (! (view instanceof ViewGroup)) {
            ArrayList<View> views = new ArrayList<>();
            views.add(view);
            return views;
        }

        ArrayList<View> views = new ArrayList<>();
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            final View _view = group.getChildAt(i);
            ArrayList<View> _views = new ArrayList<>();

            _views.add(view);
            _views.addAll(collectViews(_view));
            views.addAll(_views);
        }
        return views;
    }

    /**
     * Unlike collectViews, a leaf view never appears on its own: a view is added only by the
     * parent checks inside its own child loop, so only groups of the listed types that have at
     * least one child are returned. Each child's items come before the parent, and the parent is
     * added once per child. Example: section S with children T1 and T2 gives [T1's items, S, T2's
     * items, S].
     */
    static public ArrayList<View> collectFormItems(final View view) {
        if (! (view instanceof ViewGroup)) {
            return new ArrayList<>();
        }

        ArrayList<View> formItems = new ArrayList<>();
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            final View _view = group.getChildAt(i);
            // Holds the parent for this child pass; the checks are independent, so a view matching
            // more than one listed type is added once per match.
            ArrayList<View> _views = new ArrayList<>();

            // parent
            if (view instanceof ModuleSectionView) {
                _views.add(view);
            }
            if (view instanceof TextInputView) {
                _views.add(view);
            }
            if (view instanceof ImageItemView) {
                _views.add(view);
            }
            if (view instanceof CheckBoxGroupView) {
                _views.add(view);
            }
            if (view instanceof RadioGroupView) {
                _views.add(view);
            }
            if (view instanceof SliderView) {
                _views.add(view);
            }
            if (view instanceof SpinnerFieldView) {
                _views.add(view);
            }
            if (view instanceof FormFieldView) {
                _views.add(view);
            }
            if (view instanceof SignatureItemView) {
                _views.add(view);
            }

            // children
            formItems.addAll(collectFormItems(_view));
            // Appending the parent after the recursive call puts descendants first, so in
            // writeItem a section's setModuleInfo reaches the builder after the items gathered
            // from that child.
            formItems.addAll(_views);
        }
        return formItems;
    }

    /**
     * Dispatches on runtime type with independent checks. Each matched field view becomes one
     * addItem to finishItem group, where the second addItem argument is a per-type number (7
     * signatures, 1 text, 3 spinner, 6 slider, 5 radio, 4 checkbox) and string option 1 carries
     * YES or NO for the required flag. Section and image views add module data and pictures
     * without an item.
     */
    private void writeItem(OptionItemBuilder builder, View view, boolean isSignatureRequired) {
        // parent
        if (view instanceof ModuleSectionView) {
            ModuleSectionView moduleSectionView = (ModuleSectionView) view;
            builder.setModuleInfo(moduleSectionView.getModuleId(), moduleSectionView.getmDeviceModuleId(), moduleSectionView.getModuleName());
            builder.addModuleOptions(moduleSectionView);
        }

        if (view instanceof ImageItemView) {
            ImageItemView itemView = (ImageItemView) view;

            int imageId = itemView.getImageViewId().intValue();
            // Only positive ids add a picture; zero or negative ids are skipped.
            if (imageId > 0) {
                builder.addPicture(itemView.getImageViewId().intValue());
            }
        }

        // Module Signature View
        if (view instanceof FormFieldView) {
            FormFieldView itemView = (FormFieldView) view;
            // The signature is saved to the view's path only when one exists, and the save runs
            // before addItem reads getModuleSignaturePath.
            if (itemView.hasSignature())    {
                    itemView.saveSignatureWithId(itemView.getPath());
            }
            builder.addItem(itemView.getItemId(), 7, itemView.getLabel(), itemView.getModuleSignaturePath());
            builder.addStringOption(1, itemView.isRequired() ? "YES" : "NO");
            builder.finishItem();
        }

        // Module Signature View
        if (view instanceof SignatureItemView) {
            SignatureItemView itemView = (SignatureItemView) view;
            // A SignatureItemView uses its module id as the item id and is always written as not
            // required.
            builder.addItem(itemView.getModuleId(), 7, itemView.getLabel(), itemView.getSignaturePath());
            builder.addStringOption(1, "NO");
            builder.finishItem();
        }

        // parent item
        if (view instanceof TextInputView) {
            TextInputView itemView = (TextInputView) view;
            builder.addItem(itemView.getItemId(), 1, itemView.getLabel(), itemView.getText());
            builder.addStringOption(1, itemView.getRequired() ? "YES" : "NO");
            builder.addStringOption(2, itemView.getMultiline() ? "YES" : "NO");
            builder.addStringOption(5, itemView.getInputType());
            // The section-wide flag from isSignatureRequired is attached to every text item under
            // option key 1337; exportPage always passes false.
            builder.addBooleanOption(1337, isSignatureRequired);
            builder.finishItem();
        }
        if (view instanceof SpinnerFieldView) {
            SpinnerFieldView itemView = (SpinnerFieldView) view;
            List<Selection> items = itemView.getSpinnerItems();
            builder.addItem(itemView.getItemId(), 3, itemView.getLabel(), itemView.getSpinnerValue());
            builder.addStringOption(1, itemView.isRequired() ? "YES" : "NO");
            // Option 3 is the spinner's data type; the full selection list is added after the
            // options, before finishItem.
            builder.addStringOption(3, itemView.getSpinnerDataType());
            builder.addItemSelections(items);
            builder.finishItem();
        }
        if (view instanceof SliderView) {
            SliderView itemView = (SliderView) view;
            builder.addItem(itemView.getItemId(), 6, itemView.getLabel(), itemView.getSeekBarValue());
            builder.addStringOption(1, itemView.getRequired() ? "YES" : "NO");
            builder.finishItem();
        }
        if (view instanceof RadioGroupView) {
            RadioGroupView itemView = (RadioGroupView) view;
            List<Selection> items = itemView.getRadioGroupItems();
            // Radio and checkbox items pass an empty value; their state goes in the selection list
            // added after the options.
            builder.addItem(itemView.getItemId(), 5, itemView.getLabel(), "");
            builder.addStringOption(1, itemView.getRequired() ? "YES" : "NO");
            builder.addItemSelections(items);
            builder.finishItem();
        }
        if (view instanceof CheckBoxGroupView) {
            CheckBoxGroupView itemView = (CheckBoxGroupView) view;
            List<Selection> items = itemView.getCheckBoxItems();
            builder.addItem(itemView.getItemId(), 4, itemView.getLabel(), "");
            builder.addStringOption(1, itemView.getRequired() ? "YES" : "NO");
            builder.addItemSelections(items);
            builder.finishItem();
        }
    }

    /**
     * Writes one section view as a single module with no section info, and every text item gets a
     * false signature flag. resetModuleLists runs before the items and finishModule after them.
     */
    public void exportPage(OptionItemBuilder builder, ModuleSectionView view) {
        builder.resetSection();

        builder.resetModuleLists();
        View _view = view;
        ArrayList<View> views = collectFormItems(_view);

        for (int i=0; i < views.size(); i++) {
            View v = views.get(i);
            this.writeItem(builder, v, false);
        }
        builder.finishModule();

        builder.finishSection();
    }

    /**
     * Writes each section view as its own module inside one section. For an empty list only
     * resetSection and finishSection run, so no section info is set.
     */
    public void exportSections(OptionItemBuilder builder, List<ModuleSectionView> views, ReportSettings reportSettings) {
        builder.resetSection();

        for (int i=0; i<views.size(); i++) {
            View _view = views.get(i);
            ArrayList<View> items = collectFormItems(_view);
            // Computed per section from the first FormFieldView among its collected items, then
            // passed to every writeItem call of that section.
            boolean isSignatureRequired = isSignatureRequired(items);

            builder.resetModuleLists();

            // Section info is set once, from the first view's sequence number plus the settings;
            // later views' sequence numbers are not used.
            if (i == 0) {
                builder.setSectionInfo(views.get(i).getSectionSequenceNumber(), reportSettings.getSectionId(), reportSettings.getSectionName(), reportSettings.getSectionDescription());
            }

            for (int j=0; j < items.size(); j++) {
                View v = items.get(j);
                this.writeItem(builder, v, isSignatureRequired);
            }

            builder.finishModule();
        }

        builder.finishSection();
    }

    /**
     * Runs the same section and module loop as exportSections but for ItemModuleBuilder, which
     * takes a type name string with each numeric type and gets no finishItem or option calls, so
     * required flags are not written.
     */
    public void exportSectionsTyped(ItemModuleBuilder builder, List<ModuleSectionView> views, ReportSettings reportSettings) {
        builder.resetSection();

        for (int i=0; i < views.size(); i++) {
            View _view = views.get(i);
            ArrayList<View> items = collectFormItems(_view);

            builder.resetModuleLists();

            if (i == 0) {
                builder.setSectionInfo(views.get(i).getSectionSequenceNumber(), reportSettings.getSectionId(), reportSettings.getSectionName(), reportSettings.getSectionDescription());
            }

            for (int j=0; j < items.size(); j++) {
                View v = items.get(j);

                // parent
                if (v instanceof ModuleSectionView) {
                    ModuleSectionView infoView = (ModuleSectionView) v;
                    builder.setModuleInfo(infoView.getModuleId(), infoView.getmDeviceModuleId(), infoView.getModuleName());
                    builder.addModuleOptions(infoView);
                }
                if (v instanceof ImageItemView) {
                    ImageItemView itemView = (ImageItemView) v;

                    int imageId = itemView.getImageViewId().intValue();
                    if (imageId > 0) {
                        builder.addPicture(itemView.getImageViewId().intValue());
                    }
                }

                if (v instanceof TextInputView) {
                    TextInputView itemView = (TextInputView) v;
                    builder.addItem(itemView.getItemId(), 1, "TEXT", itemView.getLabel(), itemView.getText());
                }
                if (v instanceof SpinnerFieldView) {
                    SpinnerFieldView itemView = (SpinnerFieldView) v;
                    builder.addItem(itemView.getItemId(), 3, "SPINNER", itemView.getLabel(), itemView.getSpinnerValue());
                    // Called right after addItem for this spinner, so the data type follows its
                    // item.
                    builder.setSpinnerDataType(itemView.getSpinnerDataType());
                }
                if (v instanceof SliderView) {
                    SliderView itemView = (SliderView) v;
                    builder.addItem(itemView.getItemId(), 6, "SEEK_BAR", itemView.getLabel(), itemView.getSeekBarValue());
                }
                if (v instanceof FormFieldView) {
                    FormFieldView itemView = (FormFieldView) v;
                    // Here the signature is saved whether or not hasSignature is true, unlike
                    // writeItem, which saves only when it is.
                    itemView.saveSignatureWithId(itemView.getPath());
                    builder.addItem(itemView.getItemId(), 7, "MODULE_SIGNATURE", itemView.getLabel(), itemView.getModuleSignaturePath());
                }
                if (v instanceof SignatureItemView) {
                    SignatureItemView itemView = (SignatureItemView) v;
                    builder.addItem(itemView.getModuleId(), 7, "MODULE_SIGNATURE", itemView.getLabel(), itemView.getSignaturePath());
                }
                if (v instanceof RadioGroupView) {
                    RadioGroupView itemView = (RadioGroupView) v;
                    List<Selection> items2 = itemView.getRadioGroupItems();
                    builder.addItem(itemView.getItemId(), 5, "RADIO_GROUP", itemView.getLabel(), "");
                    builder.addItemSelections(items2);
                }
                if (v instanceof CheckBoxGroupView) {
                    CheckBoxGroupView itemView = (CheckBoxGroupView) v;
                    List<Selection> items2 = itemView.getCheckBoxItems();
                    builder.addItem(itemView.getItemId(), 4, "CHECKBOX", itemView.getLabel(), "");
                    builder.addItemSelections(items2);
                }
            }

            builder.finishModule();
        }

        builder.finishSection();
    }

    /**
     * Builds a plain summary of id and value pairs for GpsModuleBuilder: only the section id is
     * set, modules carry only their ids, and images are skipped.
     */
    public void exportSectionsSummary(GpsModuleBuilder builder, List<ModuleSectionView> views, ReportSettings reportSettings)    {
        builder.resetSection();
        for (int i=0; i < views.size(); i++) {
            View _view = views.get(i);
            ArrayList<View> items = collectFormItems(_view);

            builder.resetModuleLists();

            if (i == 0) {
                builder.setSectionId(reportSettings.getSectionId());
            }

            for (int j=0; j < items.size(); j++) {
                View v = items.get(j);

                // parent
                if (v instanceof ModuleSectionView) {
                    ModuleSectionView infoView = (ModuleSectionView) v;
                    builder.setModuleId(infoView.getModuleId(), infoView.getmDeviceModuleId());
                }
                if (v instanceof TextInputView) {
                    TextInputView itemView = (TextInputView) v;
                    builder.addItem(itemView.getItemId(), itemView.getText());
                }
                if (v instanceof SpinnerFieldView) {
                    SpinnerFieldView itemView = (SpinnerFieldView) v;
                    builder.addItem(itemView.getItemId(), itemView.getSpinnerValue());
                }
                if (v instanceof SliderView) {
                    SliderView itemView = (SliderView) v;
                    builder.addItem(itemView.getItemId(), itemView.getSeekBarValue());
                }
                if (v instanceof FormFieldView) {
                    FormFieldView itemView = (FormFieldView) v;
                    // Signature entries carry a fixed note instead of the image path: the note
                    // when a signature exists, empty otherwise.
                    builder.addItem(itemView.getItemId(), itemView.hasSignature() ? "See signature below" : "");
                }
                if (v instanceof SignatureItemView) {
                    SignatureItemView itemView = (SignatureItemView) v;
                    // An empty signature path gives an empty value; any other path gives the note.
                    builder.addItem(itemView.getModuleId(), itemView.getSignaturePath().equals("") ? "" : "See signature below");
                }
                if (v instanceof RadioGroupView) {
                    RadioGroupView itemView = (RadioGroupView) v;
                    // Radio groups contribute only the selected button's value.
                    builder.addItem(itemView.getItemId(), itemView.getSelectedRadioButtonValue());
                }
                if (v instanceof CheckBoxGroupView) {
                    CheckBoxGroupView itemView = (CheckBoxGroupView) v;
                    List<Selection> items2 = itemView.getCheckBoxItems();
                    // Writes one entry per selected checkbox, all with the same item id; with
                    // nothing selected the group writes no entry. Example: options A, B, C with A
                    // and C selected give two addItem calls for the group id, with values A then
                    // C.
                    for (int x=0; x < items2.size(); x++) {
                        if (items2.get(x).isSelected()) {
                            builder.addItem(itemView.getItemId(), items2.get(x).getValue());
                        }
                    }
                }
            }

            // finishModule closes each section view's module before the next resetModuleLists.
            builder.finishModule();
        }

        builder.finishSection();
    }
}
