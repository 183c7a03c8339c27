/*
 * Receives drawer menu selections from the default EventBus and turns each label into an action.
 * Actions include queuing numbered tasks on the application's TaskScheduler, starting activities
 * or a service, toggling demo mode or GPS, and showing dialogs and toasts. Registration happens in
 * the constructor, so creating an instance is enough to start handling events; onMessage
 * dispatches on the label and hands the longer cases to private helpers. Actions that need the
 * network first check DeviceInfo2's connection type and stop with an error toast when it is 0.
 * Every UI step goes through the activity that the application reports as current.
 */
package com.mivolix.android.transitcheck;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.mivolix.android.transitcheck.activities.ActivityDiagnostics;
import com.mivolix.android.transitcheck.activities.ActivityMain;
import com.mivolix.android.transitcheck.activities.ActivityReportHistory;
import com.mivolix.android.transitcheck.activities.history.ReportHistoryHelper;
import com.mivolix.android.transitcheck.commands.CommandHandler;
import com.mivolix.android.transitcheck.services.ServiceReInitTablet;
import com.mivolix.android.transitcheck.services.TaskFactory;
import com.mivolix.android.transitcheck.support.EmailInspectionsHandler;
import com.mivolix.android.transitcheck.support.InspectionReport;
import com.mivolix.android.transitcheck.utils.DemoMode;
import com.mivolix.core.ui.ToastHelper;
import com.mivolix.core.ui.e.OptionDialog;

import app.core.TransitCheckApplication;
import app.drawer.RegularDrawerEvent;
import app.scheduler.TaskScheduler;
import app.util.AnalyticsEvents;
import app.util.DeviceInfo2;
import app.util.Logger;
import app.util.PrefsStore;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

//handles drawer menu selections posted on the event bus
public class MenuActionHandler {

    private static final String logTag = "a";

    /**
     * Registering here means the EventBus holds the instance, so a caller need not keep a
     * reference for it to keep receiving events.
     */
    MenuActionHandler(){

        registerEventBus();

    }

    /**
     * Events are delivered on the main thread, which the toasts, dialogs and activity starts below
     * require. The label is matched exactly and case-sensitively, and a null value would make the
     * String switch throw a NullPointerException.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(RegularDrawerEvent message){

        String value = message.getValue();

        switch(value){

            // These labels return without acting, which also keeps them out of the default case's
            // invalid-selection toast.
            case "TOOLS": return;
            case "STOP DEMO MODE": DemoMode.disableDemoMode(); break;
            case "START DEMO MODE": DemoMode.enableDemoMode(); break;
            // The number passed to TaskFactory selects the task; each such task is queued to run
            // immediately in TRANSIT_CHECK mode with an empty Bundle.
            case "TASK COMMANDS":
                AppReve.getInstance2().getAppSession().scheduleImmediate(TaskFactory.createTask(19, new Bundle()), TaskScheduler.ScheduleMode.TRANSIT_CHECK);

                break;
            case "GPS LOGS":
                AppReve.getInstance2().getAppSession().scheduleImmediate(TaskFactory.createTask(21, new Bundle()), TaskScheduler.ScheduleMode.TRANSIT_CHECK);

                break;
            case "CLEAR LOCAL TEMPLATES": return;
            case "GPS": return;
            case "START GPS":
                CommandHandler.startGpsService(-1l);
                break;
            case "STOP GPS":
                CommandHandler.stopGpsService(-1l);
                break;
            case "INSPECTIONS": return;
            case "DEVICE STATUS":
                // Locals declared in one case share the whole switch's scope, so the INITIALIZE
                // TABLET case below reuses dialog after assigning it there.
                OptionDialog dialog;
                Activity ac;

                AnalyticsEvents.logDrawerMenuEvent("device_status");

                String deviceStateReport = InspectionReport.buildSummary();

                ac = getCurrentActivity();

                // With no listener and no buttons, the dialog only displays the summary text built
                // just above.
                dialog = new OptionDialog(null, ac, "DEVICE STATUS", deviceStateReport, -1);
                dialog.setHasButtons(false);
                dialog.show();

                break;
            case "DEVICE LOGS":

                // A connection type of 0 is treated as no connection, so no upload task is queued.
                if(DeviceInfo2.getConnectionType().intValue() == 0){
                    ToastHelper.showError("NO WIFI OR DATA CONNECTION AVAILABLE");
                    break;
                }

                // The toast appears as soon as the task is queued, before it has run.
                Toast.makeText(getCurrentActivity(), "LOGS SENT", Toast.LENGTH_SHORT).show();

                AppReve.getInstance2().getAppSession().scheduleImmediate(TaskFactory.createTask(18, new Bundle()), TaskScheduler.ScheduleMode.TRANSIT_CHECK);

                break;
            case "BLUETOOTH DIAGNOSTICS":

                openDiagnostics();
                break;
            case "SYNC DATABASE":
                AnalyticsEvents.logDrawerMenuEvent("sync_data");

                requestSync();
                break;
            case "INITIALIZE TABLET":

                AnalyticsEvents.logDrawerMenuEvent("init_device");

                // The activity is captured as final so the anonymous listener can start the
                // service from the same activity when the user confirms later.
                final Activity activity = getCurrentActivity();

                // Re-initialization starts only on confirmation; cancelling leaves everything
                // unchanged.
                dialog = new OptionDialog(new OptionDialog.OptionListener() {
                    @Override
                    public void onConfirmed(Integer buttonId) {
                        Logger.logInfo(logTag, "Performing manual re-init");
                        Intent intent = new Intent(activity, ServiceReInitTablet.class);
                        activity.startService(intent);
                    }

                    @Override
                    public void onCancelled(Integer buttonId) {

                    }
                }, activity, "INITIALIZE", "Are you sure you want to re-initialize this device? All data currently stored will be deleted.", -1, "INITIALIZE", "CANCEL");
                dialog.setHasButtons(true);
                dialog.show();

                break;
            case "RETRIEVE PREVIOUS INSPECTIONS":

                AnalyticsEvents.logDrawerMenuEvent("inspection_history");

                openInspectionHistory();
                break;
            case "DISPLAY LATEST INSPECTION":

                AnalyticsEvents.logDrawerMenuEvent("display_latest_inspection");

                ReportHistoryHelper.openLastReport(getCurrentActivity());

                break;
            case "EMAIL PREVIOUS INSPECTIONS":

                AnalyticsEvents.logDrawerMenuEvent("email_prev_inspection");

                emailPreviousInspections();

                break;
            case "HELP":
                AnalyticsEvents.logDrawerMenuEvent("help");

                openManual();

                break;
            case "ADMIN SETTINGS": return;
            // Any label not listed above ends here, including one that differs only in case or
            // spacing.
            default:
                Toast.makeText(getCurrentActivity(), "Invalid Menu Selection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Connectivity is checked first, so the email flow only begins when a connection is reported.
     */
    private void emailPreviousInspections() {
        if (DeviceInfo2.getConnectionType().intValue() == 0) {
            ToastHelper.showError("NO WIFI OR DATA CONNECTION AVAILABLE");
            return;
        }

        EmailInspectionsHandler emailHandler = new EmailInspectionsHandler(getCurrentActivity());
        emailHandler.startEmailFlow();
    }

    private void openInspectionHistory(){

        // If the current activity is ActivityMain, the user is taken to be logged out and history
        // is refused. The test is a substring match on the activity's local class name.
        if(getCurrentActivity().getLocalClassName().contains(ActivityMain.class.getSimpleName())) {
            ToastHelper.showWarning("MUST BE LOGGED IN");
            return;
        }

        Intent historyIntent = new Intent(getCurrentActivity(), ActivityReportHistory.class);
        // The history screen receives the stored vehicle ID as its VEHICLE_ID extra.
        historyIntent.putExtra("VEHICLE_ID", PrefsStore.getVehicleId());

        getCurrentActivity().startActivity(historyIntent);

    }

    private void openDiagnostics(){

        // Diagnostics share the same no-connection rule as the other network actions before the
        // activity is opened.
        if(DeviceInfo2.getConnectionType().intValue() == 0){
            ToastHelper.showError("NO WIFI OR DATA CONNECTION AVAILABLE");
            return;
        }


        final Activity diagActivity = getCurrentActivity();
        Intent diagnosticActivity = new Intent(diagActivity, ActivityDiagnostics.class);
        diagnosticActivity.putExtra("DIAGNOSTICS_TYPE", 0);

        diagActivity.startActivity(diagnosticActivity);

    }

    private Activity getCurrentActivity(){
        return TransitCheckApplication.getInstance().getCurrentActivity();
    }

    private void requestSync(){

        if(DeviceInfo2.getConnectionType().intValue() == 0){
            ToastHelper.showError("NO WIFI OR DATA CONNECTION AVAILABLE");
            return;
        }

        Toast.makeText(getCurrentActivity(), "REQUESTING UPDATE", Toast.LENGTH_SHORT).show();
        TaskScheduler scheduler = TransitCheckApplication.getInstance().getAppSession();
        // Both tasks are queued back to back, 37 first and then 8. How they run relative to each
        // other is left to the scheduler.
        scheduler.scheduleImmediate(TaskFactory.createTask(37, new Bundle()), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
        scheduler.scheduleImmediate(TaskFactory.createTask(8, new Bundle()), TaskScheduler.ScheduleMode.TRANSIT_CHECK);

    }

    private void openManual(){

        final Activity context = getCurrentActivity();
        String manualAsset = "manual.pdf";
        // The manual is looked up in the app-specific external files directory. This method only
        // reads it there, so if it is absent the user gets an error toast instead of a viewer.
        File file = new File(context.getExternalFilesDir(null), manualAsset);

        if (!file.exists()) {
            ToastHelper.showError("MANUAL IS MISSING.\nCONTACT MANAGER FOR A COPY");
            return;
        }

        try {

            Context appContext = AppReve.getInstance2().getApplicationContext();

            Uri finalUri;
            String packageName = appContext.getPackageName();
            String authority = packageName + ".provider";

            // Before Android N a plain file URI is handed to the viewer. From N on, exposing a
            // file URI to another app throws FileUriExposedException, so a FileProvider content
            // URI is used instead; its authority, the package name plus .provider, must match a
            // provider declared in the manifest.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                finalUri = Uri.fromFile(file);
            } else {
                finalUri = FileProvider.getUriForFile(appContext, authority, file);
            }

            Intent pdf = new Intent(Intent.ACTION_VIEW);
            // The read grant lets the receiving PDF viewer open the content URI.
            pdf.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            pdf.setDataAndType(finalUri, "application/pdf");

            context.startActivity(pdf);

        } catch (ActivityNotFoundException error) {

            // This runs when no installed app handles application/pdf, so the user sees an
            // informational dialog instead of a crash.
            Logger.logDebug(logTag, error.getMessage());
            OptionDialog dialog = new OptionDialog(null, context, "No ApplicationCore For File", "There is no application to open requested PDF. Check the App Store and try again.", -1);
            dialog.setHasButtons(false);
            dialog.show();

        }

    }

    private void registerEventBus(){

        // EventBus rejects objects with no @Subscribe method and throws on a second registration.
        // onMessage satisfies the first rule, and registering only from the constructor keeps each
        // instance to one registration.
        EventBus.getDefault().register(this);
    }

}
