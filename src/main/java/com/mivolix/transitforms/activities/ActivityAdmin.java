/*
 * Admin screen whose buttons clear the in-progress, completed and post form tables, upload every
 * stored post form, or schedule a view rebuild task when a connection exists. onCreate builds the
 * progress dialog, opens the database the click listeners share and wires each button to its
 * listener. onResume registers with EventBus and titles the bar with the current user's name, and
 * onStop unregisters. While registered, the update-task event handlers show, update or dismiss the
 * shared progress dialog on the main thread.
 */
package com.mivolix.transitforms.activities;

import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.core.BaseActivity;
import app.core.TransitCheckApplication;
import app.data.forms.FormCompleted;
import app.data.forms.FormEdit;
import app.data.forms.PostForm;
import app.database.Staff;
import app.dialog.FormDialogs;
import app.form.ui.FormUploadController;
import com.mivolix.android.safefleet.R;
import app.scheduler.TaskScheduler;
import app.update.task.CallbackUpdateTask;
import app.update.task.NamedUpdateTask;
import app.update.task.PlaceholderUpdateTask;
import app.update.task.SimpleUpdateTask;
import app.update.task.TaskFactory;
import app.update.task.TemplateUpdateTask;
import app.util.DeviceInfo2;
import app.util.PrefsStore;

import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Admin screen for deleting stored forms, sending pending post forms
 * and rebuilding the form views.
 */
public class ActivityAdmin extends BaseActivity {

    /**
     * Set in onCreate before any button can be clicked; each clear and send listener passes this
     * handle to the form classes.
     */
    private SQLiteDatabase database;
    /**
     * Shared by every EventBus handler; it is opened only by UPDATE_UPDATE events and closed by
     * UPDATE_COMPLETE or UPDATE_ERROR events.
     */
    private ProgressDialog progressDialog;

    /**
     * Despite its name, this listener only shows the check-status confirmation dialog.
     */
    private final View.OnClickListener openSettingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FormDialogs.showConfirmCheckStatus(ActivityAdmin.this);
        }
    };

    private final View.OnClickListener deleteInProgressFormsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // clearAll reports success as a boolean, and the toast tells the user either outcome.
            if (FormEdit.clearAll(database)) {
                Toast.makeText(ActivityAdmin.this, "ALL IN PROGRESS FORMS DELETED", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ActivityAdmin.this, "UNABLE TO DELETE ALL IN PROGRESS FORMS", Toast.LENGTH_SHORT).show();
            }
        }
    };

    private final View.OnClickListener deleteCompletedFormsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (FormCompleted.clearAll(database)) {
                Toast.makeText(ActivityAdmin.this, "ALL COMPLETED FORMS DELETED", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ActivityAdmin.this, "UNABLE TO DELETE ALL COMPLETED FORMS", Toast.LENGTH_SHORT).show();
            }
        }
    };

    private final View.OnClickListener rebuildViewsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Check if we are online
            Integer networkStatus = DeviceInfo2.getConnectionType();
            // A connection type of 0 is handled as offline and shows a warning instead of
            // scheduling anything.
            if (!networkStatus.equals(0)) {
                Bundle bundle = new Bundle();
                // The REBUILD_VC flag travels in the bundle to the task that TaskFactory creates
                // for type 102, scheduled in TRANSIT_FORMS mode.
                bundle.putBoolean("REBUILD_VC", true);
                TransitCheckApplication.getInstance().getAppSession().schedule(TaskFactory.createTask(102, bundle), TaskScheduler.ScheduleMode.TRANSIT_FORMS);

            } else {
                FormDialogs.showWarningActivity(ActivityAdmin.this);
            }
        }
    };

    private final View.OnClickListener sendFormsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            List<PostForm> allForms = PostForm.getAllForms(database);
            // An empty table gives a toast instead of silently doing nothing.
            if(allForms.size() > 0){
                for(PostForm postForm : allForms){
                    // One FormUploadController is constructed per stored post form, and no
                    // reference to it is kept here.
                    new FormUploadController(postForm);
                }
            } else {
                Toast.makeText(ActivityAdmin.this, "NO FORMS TO SEND", Toast.LENGTH_SHORT).show();
            }
        }
    };

    private final View.OnClickListener deletePostFormsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same pattern as the other clear buttons: the boolean result picks the success or
            // failure toast.
            if (PostForm.clearAll(database)) {
                Toast.makeText(ActivityAdmin.this, "ALL POST FORMS DELETED", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ActivityAdmin.this, "UNABLE TO DELETE ALL IN POST FORMS", Toast.LENGTH_SHORT).show();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the layout
        setContentView(R.layout.activity_admin);

        setupActionBar(true, false);

        // Init the progress dialog
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot close the dialog mid-update; only the event handlers
        // dismiss it.
        progressDialog.setCancelable(false);

        // Database connection
        database = TransitCheckApplication.getInstance().getReadableDatabase();

        // List of buttons
        Button button_openSettings = (Button) findViewById(R.id.button_open_settings);
        Button button_deleteInProgressForms = (Button) findViewById(R.id.button_delete_in_progress_forms);
        Button button_deleteCompletedForms = (Button) findViewById(R.id.button_delete_completed_forms);
        Button button_deletePostForms = (Button) findViewById(R.id.button_delete_post_forms);
        Button button_rebuildViews = (Button) findViewById(R.id.button_rebuild_views);
        Button button_sendPostForms = (Button) findViewById(R.id.button_send_post_forms);

        // Register Listeners
        button_openSettings.setOnClickListener(openSettingsListener);
        button_deleteInProgressForms.setOnClickListener(deleteInProgressFormsListener);
        button_deleteCompletedForms.setOnClickListener(deleteCompletedFormsListener);
        button_deletePostForms.setOnClickListener(deletePostFormsListener);
        button_rebuildViews.setOnClickListener(rebuildViewsListener);
        button_sendPostForms.setOnClickListener(sendFormsListener);
    }


    /** EventBus messages **/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageGetForm(TemplateUpdateTask.UpdateEvent message) {
        // Unlike the other handlers, this one only changes the dialog text and never shows or
        // dismisses the dialog. Its text is visible only while another handler keeps the dialog
        // open, and UPDATE_COMPLETE leaves the dialog up. Types other than the three handled are
        // ignored.
        switch (message.getType()){
            case "UPDATE_UPDATE":
                progressDialog.setMessage(message.getMessage());
                break;
            case "UPDATE_COMPLETE":
                progressDialog.setMessage(message.getMessage());
                break;
            case "UPDATE_ERROR":
                FormDialogs.showMessage(this, message.getMessage());
                break;
        }
    }

    /** EventBus messages **/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageGetFormList(SimpleUpdateTask.UpdateEvent message) {
        switch (message.getType()){
            case "UPDATE_UPDATE":
                // The first progress event opens the dialog, and later ones only replace its text.
                if(!progressDialog.isShowing()){
                    progressDialog.show();
                }
                progressDialog.setMessage(message.getMessage());
                break;
            case "UPDATE_COMPLETE":
                // Guarded so a completion that arrives without a prior progress event does not
                // dismiss a dialog that was never shown.
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                Toast.makeText(this, message.getMessage(), Toast.LENGTH_SHORT).show();
                break;
            case "UPDATE_ERROR":
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                FormDialogs.showMessage(this, message.getMessage());
                break;
        }
    }

    /** EventBus messages **/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessagePostForm(CallbackUpdateTask.UpdateEvent message) {
        // Post form uploads follow the same show, update and dismiss cycle as SimpleUpdateTask
        // events.
        switch (message.getType()){
            case "UPDATE_UPDATE":
                if(!progressDialog.isShowing()){
                    progressDialog.show();
                }
                progressDialog.setMessage(message.getMessage());
                break;
            case "UPDATE_COMPLETE":
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                Toast.makeText(this, message.getMessage(), Toast.LENGTH_SHORT).show();
                break;
            case "UPDATE_ERROR":
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                FormDialogs.showMessage(this, message.getMessage());
                break;
        }
    }

    /** EventBus messages **/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessagePostPicture(PlaceholderUpdateTask.UpdateEvent message) {
        // Here UPDATE_ERROR dismisses the dialog if it is up, then shows a message.
        switch (message.getType()){
            case "UPDATE_UPDATE":
                if(!progressDialog.isShowing()){
                    progressDialog.show();
                }
                progressDialog.setMessage(message.getMessage());
                break;
            case "UPDATE_COMPLETE":
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                Toast.makeText(this, message.getMessage(), Toast.LENGTH_SHORT).show();
                break;
            case "UPDATE_ERROR":
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                FormDialogs.showMessage(this, message.getMessage());
                break;
        }
    }

    /** EventBus messages **/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessagePostSignature(NamedUpdateTask.UpdateEvent message) {
        // Same handling as PlaceholderUpdateTask: an error dismisses the progress dialog.
        switch (message.getType()){
            case "UPDATE_UPDATE":
                if(!progressDialog.isShowing()){
                    progressDialog.show();
                }
                progressDialog.setMessage(message.getMessage());
                break;
            case "UPDATE_COMPLETE":
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                Toast.makeText(this, message.getMessage(), Toast.LENGTH_SHORT).show();
                break;
            case "UPDATE_ERROR":
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                FormDialogs.showMessage(this, message.getMessage());
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register for EventBus messages unless already registered
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Set current user
        Integer user_id = PrefsStore.getInt2("LAST_USER_ID", -1);
        Staff staff = new Staff(TransitCheckApplication.getInstance().getBackupDatabase());
        staff.loadRowById(user_id.longValue());
        String fname = staff.getFirstName();
        String lname = staff.getLastName();
        String text = fname.toUpperCase(Locale.US) + " " + lname.toUpperCase(Locale.US);
        setActionBarTitle(text);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Un-Register EventBus messages
        EventBus.getDefault().unregister(this);
    }

}
