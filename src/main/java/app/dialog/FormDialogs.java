/*
 * Builds and shows the app's confirmation, notice and warning dialogs through
 * CustomAlertDialogBuilder, with each static method setting its title, message and button texts
 * from string resources. Confirm dialogs pass the user's choice on to the caller's objects. These
 * are the ActivityForm's formState or formAdapter, PictureManager, the database tables, and the
 * per-form picture folders that FormFiles removes. Informational dialogs have a single OK button
 * that only closes them. Every dialog, once shown, goes to applyButtonTextSize, which needs the
 * button views that exist only after show and sizes their text by the device's smallest width.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.widget.Button;
import android.widget.Toast;

import com.mivolix.transitforms.activities.ActivityForm;
import com.mivolix.transitforms.ui.CustomAlertDialogBuilder;

import app.core.TransitCheckApplication;
import com.mivolix.android.safefleet.R;
import app.form.adapter.CompletedFormsAdapter;
import app.form.adapter.FormsAdapter;
import app.data.forms.FormCompleted;
import app.data.forms.FormEdit;
import app.data.forms.FormGps;
import app.data.forms.FormTemplate;
import app.form.view.ModuleSectionView;

import java.util.List;

/**
 * Holds only static dialog factories and no fields, so each call builds a new dialog and nothing
 * is shared between calls.
 */
public class FormDialogs {

    /**
     * Lets the caller of showChoiceDialog supply both outcomes; the method for the pressed button
     * runs, and nothing else is done with the choice here.
     */
    public interface DialogCallback {
        void onPositive();
        void onNegative();
    }

    /**
     * Asks before submitting; on confirm it hands formId and the section view to
     * PictureManager.clearPictures, the same action showConfirmRetry takes with the retry texts.
     */
    public static void showConfirmSubmit(Activity activity, Long formId, ModuleSectionView moduleSectionView) {

        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(activity);
        builder.setTitleText(activity.getString(R.string.submitTitle));
        builder.setMessageText(activity.getString(R.string.submitMessage));
        builder.setPositiveButton(activity.getString(R.string.submitButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PictureManager.clearPictures(formId, moduleSectionView);
            }
        });

        // An empty listener still shows the Cancel button, and AlertDialog dismisses itself on any
        // button press, so no code is needed inside it.
        builder.setNegativeButton(activity.getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        // show() creates the button views, so the sizing call must come after it; before show the
        // dialog's buttons are not usable.
        AlertDialog d = builder.show();
        applyButtonTextSize(activity, d);
    }

    /**
     * On confirm the form's formState finishes the module for formId; Cancel leaves the form
     * untouched.
     */
    public static void showConfirmSend(ActivityForm form, Long formId) {

        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(form);
        builder.setTitleText(form.getString(R.string.sendTitle));
        builder.setMessageText(form.getString(R.string.sendMessage));
        builder.setPositiveButton(form.getString(R.string.sendButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                form.formState.finishModule(formId);
            }
        });

        builder.setNegativeButton(form.getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog d = builder.show();
        applyButtonTextSize(form, d);
    }

    /**
     * Deletes a completed form from a list screen. items and position are captured now but read
     * only when Confirm is pressed, so position must still index the same entry in items at that
     * moment.
     */
    public static void showConfirmRemoveItem(Activity activity, CompletedFormsAdapter adapter, List<FormCompleted> items, int position) {

        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(activity);
        builder.setTitleText(activity.getString(R.string.removeItemTitle));
        builder.setMessageText(activity.getString(R.string.removeItemMessage));
        builder.setPositiveButton(activity.getString(R.string.confirmButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The database row is deleted first, by the id of the entry at position; the list
                // and adapter change only when deleteForm reports success, so a failed delete
                // leaves the screen as it was.
                Boolean status = FormCompleted.deleteForm(TransitCheckApplication.getInstance().getReadableDatabase(), items.get(position).getFormId());
                if(status) {
                    // The entry is removed before notifyDataSetChanged so the adapter redraws
                    // without it; entries after position shift down by one.
                    items.remove(position);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        builder.setNegativeButton(activity.getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog d = builder.show();
        applyButtonTextSize(activity, d);
    }

    /**
     * Deletes a form still being edited, together with its picture folder and GPS records, once
     * the user confirms.
     */
    public static void showConfirmDeleteItem(Activity activity, FormsAdapter adapter, List<FormEdit> items, int position) {

        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(activity);
        builder.setTitleText(activity.getString(R.string.removeItemTitle));
        builder.setMessageText(activity.getString(R.string.removeItemMessage));
        builder.setPositiveButton(activity.getString(R.string.confirmButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Nothing else is touched unless this FormEdit delete returns true.
                Boolean status = FormEdit.deleteForm(TransitCheckApplication.getInstance().getReadableDatabase(), items.get(position).getFormId());
                if(status) {

                    // FormFiles.clearAll deletes the folder forms/F plus the id under the app's
                    // external files dir; for id 42 that is forms/F42 and everything beneath it.
                    FormFiles formFiles = new FormFiles(String.valueOf(items.get(position).getFormId()));
                    formFiles.clearAll();

                    // items.get(position) is read again here, which works only because the entry
                    // is removed after this last read.
                    FormGps.deleteForm(TransitCheckApplication.getInstance().getReadableDatabase(), items.get(position).getFormId());

                    // The list entry is removed whatever clearAll and the GPS delete return; only
                    // the FormEdit result decides it.
                    items.remove(position);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        builder.setNegativeButton(activity.getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog d = builder.show();
        applyButtonTextSize(activity, d);
    }

    /**
     * On confirm the literal action name "REMOVE" and formId are passed to formState.handleAction;
     * Cancel does nothing.
     */
    public static void showConfirmRemove(ActivityForm form, Long formId) {

        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(form);
        builder.setTitleText(form.getString(R.string.removeTitle));
        builder.setMessageText(form.getString(R.string.removeMessage));
        builder.setPositiveButton(form.getString(R.string.confirmButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                form.formState.handleAction("REMOVE", formId);
            }
        });

        builder.setNegativeButton(form.getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog d = builder.show();
        applyButtonTextSize(form, d);
    }

    /**
     * Confirm lets formAdapter replace the picture for this field; formId, fieldId and fieldOption
     * are passed through unchanged.
     */
    public static void showConfirmUpdate(ActivityForm form, Long formId, Long fieldId, int fieldOption) {

        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(form);
        builder.setTitleText(form.getString(R.string.updateTitle));
        builder.setMessageText(form.getString(R.string.updateMessage));
        builder.setPositiveButton(form.getString(R.string.confirmButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                form.formAdapter.replacePicture(formId, fieldId, fieldOption);
            }
        });

        builder.setNegativeButton(form.getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog d = builder.show();
        applyButtonTextSize(form, d);
    }

    /**
     * Confirm runs FormTemplate.clearAll and reports its Boolean result as one of two short
     * toasts, success or failure.
     */
    public static void showConfirmCheckStatus(Activity activity) {

        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(activity);
        builder.setTitleText(activity.getString(R.string.checkStatusTitle));
        builder.setMessageText(activity.getString(R.string.checkStatusMessage));
        builder.setPositiveButton(activity.getString(R.string.confirmButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Boolean status = FormTemplate.clearAll(TransitCheckApplication.getInstance().getReadableDatabase());
                if(status) {
                    Toast.makeText(activity, activity.getString(R.string.checkStatusSuccess), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.checkStatusFailure), Toast.LENGTH_SHORT).show();
                }
            }
        });

        builder.setNegativeButton(activity.getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog d = builder.show();
        applyButtonTextSize(activity, d);
    }

    /**
     * Offers three ways out of the form: Discard finishes the activity without saving, Cancel
     * keeps it open, and Save submits and then finishes.
     */
    public static void showExitConfirm(ActivityForm form) {

        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(form);
        builder.setTitleText(form.getString(R.string.exitTitle));
        builder.setMessageText(form.getString(R.string.exitMessage));
        builder.setNeutralButton(form.getString(R.string.discardButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                form.finish();
            }
        });

        builder.setNegativeButton(form.getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setPositiveButton(form.getString(R.string.saveButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // submitForm is called before finish, so it runs while the activity is still open;
                // reversing them would close the form before the submit call.
                form.formState.submitForm();
                form.finish();
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog d = builder.show();
        applyButtonTextSize(form, d);
    }

    /**
     * Same Save and Cancel as showExitConfirm, but Discard also erases the form's pictures, its
     * FormEdit row and its GPS rows before closing.
     */
    public static void showConfirmDeleteForm(ActivityForm form, Long formId, int templateId) {

        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(form);
        builder.setTitleText(form.getString(R.string.exitTitle));
        builder.setMessageText(form.getString(R.string.deleteFormMessage));
        builder.setNeutralButton(form.getString(R.string.discardButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                FormFiles formFiles = new FormFiles(Long.toString(formId));
                formFiles.clearAll();
                // The FormEdit key is templateId when positive, otherwise formId: templateId 7
                // with formId 42 deletes key 7, while templateId 0 deletes key 42. The GPS delete
                // below always uses formId, and intValue keeps only the low 32 bits of the Long.
                FormEdit.deleteForm(TransitCheckApplication.getInstance().getReadableDatabase(), templateId > 0 ? templateId : formId.intValue());
                FormGps.deleteForm(TransitCheckApplication.getInstance().getReadableDatabase(), formId.intValue());
                // finish comes last so every delete above has run before the activity closes.
                form.finish();
            }
        });

        builder.setNegativeButton(form.getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setPositiveButton(form.getString(R.string.saveButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                form.formState.submitForm();
                form.finish();
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog d = builder.show();
        applyButtonTextSize(form, d);
    }

    /**
     * Notice with no action behind it; its single OK button only closes the dialog.
     */
    public static void showNoticeForm(ActivityForm form) {

        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(form);
        builder.setTitleText(form.getString(R.string.noticeFormTitle));
        builder.setMessageText(form.getString(R.string.noticeFormMessage));
        builder.setPositiveButton(form.getString(R.string.okButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog d = builder.show();
        applyButtonTextSize(form, d);
    }

    /**
     * Same kind of notice as showNoticeForm, but it accepts any Activity and uses the activity
     * texts.
     */
    public static void showNoticeActivity(Activity activity) {

        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(activity);
        builder.setTitleText(activity.getString(R.string.noticeActivityTitle));
        builder.setMessageText(activity.getString(R.string.noticeActivityMessage));
        builder.setPositiveButton(activity.getString(R.string.okButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog d = builder.show();
        applyButtonTextSize(activity, d);
    }

    /**
     * Same confirm action as showConfirmSubmit, shown with the retry texts and typed for
     * ActivityForm.
     */
    public static void showConfirmRetry(ActivityForm form, Long formId, ModuleSectionView moduleSectionView) {

        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(form);
        builder.setTitleText(form.getString(R.string.retryTitle));
        builder.setMessageText(form.getString(R.string.retryMessage));
        builder.setPositiveButton(form.getString(R.string.submitButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PictureManager.clearPictures(formId, moduleSectionView);
            }
        });

        builder.setNegativeButton(form.getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog d = builder.show();
        applyButtonTextSize(form, d);
    }

    /**
     * Shows the saved title and message with only an OK button, which just closes the dialog.
     */
    public static void showNoticeSaved(Activity activity) {

        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(activity);
        builder.setTitleText(activity.getString(R.string.savedTitle));
        builder.setMessageText(activity.getString(R.string.savedMessage));
        builder.setPositiveButton(activity.getString(R.string.okButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog d = builder.show();
        applyButtonTextSize(activity, d);
    }

    /**
     * Warning with a single OK button and no action; showWarningActivity is the same for any
     * Activity.
     */
    public static void showWarningForm(ActivityForm form) {

        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(form);
        builder.setTitleText(form.getString(R.string.warningFormTitle));
        builder.setMessageText(form.getString(R.string.warningFormMessage));
        builder.setPositiveButton(form.getString(R.string.okButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog d = builder.show();
        applyButtonTextSize(form, d);
    }

    public static void showWarningActivity(Activity activity) {

        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(activity);
        builder.setTitleText(activity.getString(R.string.warningActivityTitle));
        builder.setMessageText(activity.getString(R.string.warningActivityMessage));
        builder.setPositiveButton(activity.getString(R.string.okButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog d = builder.show();
        applyButtonTextSize(activity, d);
    }

    /**
     * Chooses which texts and buttons showSectionDialog builds.
     */
    public enum SectionDialogKind {
        SECTION,
        FINALIZE
    }

    /**
     * Builds a section-change prompt whose texts and buttons depend on messageType, then shows and
     * sizes it like the other dialogs.
     */
    public static void showSectionDialog(ActivityForm form, SectionDialogKind messageType) {

        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(form);
        switch (messageType) {
            case SECTION:
                builder.setTitleText(form.getString(R.string.sectionTitle));
                builder.setMessageText(form.getString(R.string.sectionMessage));
                // In SECTION mode the positive button is Stay and does nothing, while the negative
                // button is Continue, which carries the action.
                builder.setPositiveButton(form.getString(R.string.stayButton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.setNegativeButton(form.getString(R.string.continueButton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // updateProgress runs after showNextSection, so it sees the section
                        // already changed.
                        form.showNextSection();
                        form.updateProgress();
                    }
                });
                break;

            // FINALIZE reuses the section title but has only the Stay button, so this dialog
            // offers no way to advance.
            case FINALIZE:
                builder.setTitleText(form.getString(R.string.sectionTitle));
                builder.setMessageText(form.getString(R.string.finalizeMessage));
                builder.setPositiveButton(form.getString(R.string.stayButton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                break;

            // Any other value returns before show, so no dialog appears and no sizing is done.
            default:
                return;
        }

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog d = builder.show();
        applyButtonTextSize(form, d);
    }

    /**
     * Shows a two-choice dialog whose outcomes are decided entirely by the caller through
     * DialogCallback.
     */
    public static void showChoiceDialog(Activity activity, DialogCallback callback) {

        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(activity);
        builder.setTitleText(activity.getString(R.string.choiceTitle));
        builder.setMessageText(activity.getString(R.string.choiceMessage));
        builder.setPositiveButton(activity.getString(R.string.choicePositiveButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.onPositive();
            }
        });

        builder.setNegativeButton(activity.getString(R.string.choiceNegativeButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.onNegative();
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog d = builder.show();
        applyButtonTextSize(activity, d);
    }

    /**
     * Reuses the submit title with an info message and an OK button; showInfoReminder and
     * showInfoTitle pair the send and remove titles the same way.
     */
    public static void showInfoMessage(ActivityForm form) {

        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(form);
        builder.setTitleText(form.getString(R.string.submitTitle));
        builder.setMessageText(form.getString(R.string.infoMessage));
        builder.setPositiveButton(form.getString(R.string.okButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog d = builder.show();
        applyButtonTextSize(form, d);
    }

    public static void showInfoReminder(ActivityForm form) {

        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(form);
        builder.setTitleText(form.getString(R.string.sendTitle));
        builder.setMessageText(form.getString(R.string.sendInfoMessage));
        builder.setPositiveButton(form.getString(R.string.okButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog d = builder.show();
        applyButtonTextSize(form, d);
    }

    public static void showInfoTitle(ActivityForm form) {

        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(form);
        builder.setTitleText(form.getString(R.string.removeTitle));
        builder.setMessageText(form.getString(R.string.removeInfoMessage));
        builder.setPositiveButton(form.getString(R.string.okButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog d = builder.show();
        applyButtonTextSize(form, d);
    }

    /**
     * Unlike the other dialogs, the message is the caller's string rather than a resource, while
     * the title stays fixed.
     */
    public static void showMessage(Activity activity, String message) {

        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(activity);
        builder.setTitleText(activity.getString(R.string.messageTitle));
        builder.setMessageText(message);
        builder.setPositiveButton(activity.getString(R.string.okButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog d = builder.show();
        applyButtonTextSize(activity, d);
    }

    /**
     * Gives all three dialog buttons one text size, chosen from the smallest screen width in dp of
     * the given context.
     */
    private static void applyButtonTextSize(Context context, AlertDialog dialog) {

        Configuration config = context.getResources().getConfiguration();
        // smallestScreenWidthDp is the narrower side in dp whatever the rotation, so the size
        // stays the same when the device turns. 600 gives 18, 360 gives 12, and exactly 480 gives
        // 12 because the test is strictly greater.
        int screenSizeDp = config.smallestScreenWidthDp;
        // Larger buttons on tablets
        int textSize = (screenSizeDp > 480) ? 18 : 12;

        // setTextSize with a bare number uses sp units, so the result also follows the user's font
        // scale; the neutral button is sized even for dialogs that never set one.
        Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        neutralButton.setTextSize(textSize);

        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setTextSize(textSize);

        Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        cancelButton.setTextSize(textSize);
    }
}
