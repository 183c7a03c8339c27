package com.mivolix.android.transitcheck.tasks;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.activities.history.ReportHistoryHelper;
import com.mivolix.android.transitcheck.commands.CommandHandler;
import com.mivolix.android.transitcheck.commands.CommandScheduler;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.services.ServiceGpsOneShotOreo;
import com.mivolix.android.transitcheck.services.TaskFactory;
import com.mivolix.android.transitcheck.support.AgreementPresenter;

import app.database.ConfigStore;
import app.forms.actions.FormActions;
import app.scheduler.TaskScheduler;
import app.task.Task;
import app.util.Logger;
import app.util.RefreshThrottle;

/**
 * A task that runs scheduled work depending on its start reason.
 */
public class TaskMaster extends Task {

    /**
     * The log tag for this class.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final String TAG = TaskMaster.class.getSimpleName();

    /**
     * A constructor for initializing the task.
     *
     * @param bundle The bundle for this task.
     */
    public TaskMaster(Bundle bundle) {

        /**
         * Intializes the task.
         */
        super(bundle, 99);

    }

    /**
     * A method to queue up task 10 with a delay.
     *
     * @param s The task scheduler.
     */
    private void sendTaskRequest10(TaskScheduler s) {

        // Creates task type 10 with an empty bundle, so this task gets no queue id or start reason
        // from here.
        Task t = TaskFactory.createTask(
                10,
                new Bundle()
        );

        // Delayed by 17 in scheduleDelayed's unit, against 7 for task 4. When the recurring case
        // queues both, task 4 comes due first even though it is queued later.
        s.scheduleDelayed(
                t,
                17L,
                TaskScheduler.ScheduleMode.TRANSIT_CHECK
        );
    }

    /**
     * A method to refresh the report history.
     */
    private void refreshHistory() {

        ReportHistoryHelper.syncReportHistory();

    }

    /**
     * A method to sync the agreements.
     */
    private void refreshConfig() {

        AgreementPresenter.syncAllAgreements();

    }

    /**
     * A method to queue up task 8.
     *
     * @param s The task scheduler.
     */
    private void sendTaskRequest8(TaskScheduler s) {

        // Queued with no delay. Reasons 1, 5 and 15 all call this.
        Task t = TaskFactory.createTask(
               8,
               new Bundle()
        );

        /**
         * Schedules the task.
         */
        s.scheduleImmediate(
                t,
                TaskScheduler.ScheduleMode.TRANSIT_CHECK
        );
    }

    /**
     * A method to queue up task 4 with a delay.
     *
     * @param s The task scheduler.
     */
    private void sendTaskRequest4(TaskScheduler s) {

        // A delay of 7, shorter than the 17 used for task 10.
        Task t = TaskFactory.createTask(
                4,
                new Bundle()
        );

        /**
         * Schedules the task.
         */
        s.scheduleDelayed(
                t,
                7L,
                TaskScheduler.ScheduleMode.TRANSIT_CHECK
        );
    }

    /**
     * A method to queue up task 18.
     *
     * @param s The task scheduler.
     */
    private void sendTaskRequest18(TaskScheduler s) {

        Task t = TaskFactory.createTask(
                18,
                new Bundle()
        );

        /**
         * Schedules the task.
         */
        s.scheduleImmediate(
                t,
                TaskScheduler.ScheduleMode.TRANSIT_CHECK
        );
    }

    /**
     * A method to queue up task 21.
     *
     * @param s The task scheduler.
     */
    private void sendTaskRequest21(TaskScheduler s) {

        Task t = TaskFactory.createTask(
                21,
                new Bundle()
        );

        /**
         * Schedules the task.
         */
        s.scheduleImmediate(
                t,
                TaskScheduler.ScheduleMode.TRANSIT_CHECK
        );
    }

    /**
     * A method to send the vehicle id request command.
     */
    public static void sendVehicleIdRequest() {

        /**
         * Creates an instance of CONFIG_STORE.
         */
        ConfigStore c = new ConfigStore();

        /**
         * Gets the last vehicle id from CONFIG_STORE.
         */
        Integer vehicleId = c.getLastInspVehicle();

        /**
         * If the vehicle id is set.
         */
        if (vehicleId != null) {

            /**
             * Creates an instance of VEHICLE.
             */
            Vehicle v = new Vehicle(AppReve.getInstance2().getDatabase());

            /**
             * If the vehicle could be loaded and the last inspection result is greater than 1.
             */
            if (v.loadById(vehicleId) && c.getLastInspResult() > 1) {

                // The catch keeps a factory or scheduler failure from escaping. This method is
                // called from the recurring case, where an exception would skip every step after
                // it.
                try {

                    /**
                     * Bundles the vehicle id into an intent for post.
                     */
                    Bundle b = new Bundle();

                    // The id is passed as a string under VEHICLE_ID, not as an int extra.
                    b.putString(
                            "VEHICLE_ID",
                            vehicleId.toString()
                    );

                    // Task 28 is queued only when a last vehicle id is stored, that vehicle row
                    // loads and the last result is above 1. A result of 0 or 1 queues nothing.
                    Task t = TaskFactory.createTask(28, b);

                    /**
                     * Schedules the task.
                     */
                    AppReve.getInstance2().getTaskScheduler().scheduleImmediate(t, TaskScheduler.ScheduleMode.TRANSIT_CHECK);

                } catch (Exception e) {

                    FirebaseCrashlytics.getInstance().recordException(e);

                    Logger.logFatal(TAG, e.getMessage());

                }

            }

        }

    }

    /**
     * Processes a task.
     */
    @Override
    public void runTask() {

        /**
         * Is tablet configured
         */
        if (!this.store.getSetupComplete()) {
            // This check comes before the reason is read, so an unconfigured tablet ignores every
            // reason, including startup.
            Logger.logDebug(TAG, "Tablet is not configured. Cannot run TaskMaster.");
            return;
        }

        /**
         * Gets the queue id from the bundle.
         */
        long queueId = bundle.getLong(
                "queue_id",
                -1L
        );

        /**
         * Holds the task scheduler.
         */
        TaskScheduler s = AppReve.getInstance2().getTaskScheduler();

        /**
         * Obtains the reason extra and sets a default value of -1 if nothing is provided.
         */
        int reason = bundle.getInt("START_REASON", -1);

        /**
         * Runs the work for the given start reason.
         */
        switch (reason) {

            /**
             * Run on startup.
             */
            case 0:
                Logger.logInfo(TAG, "Running due to start up task");
                CommandHandler.startTaskMaster();
                break;

            // queueId is -1 here when the bundle carried no queue_id, and the handlers receive it
            // unchanged.
            case 2:
                CommandHandler.startGpsService(queueId);
                break;

            case 3:
                CommandHandler.startGpsOneShot(queueId);
                break;

            case 4:
                CommandHandler.stopGpsService(queueId);
                break;

            /**
             * Network task.
             */
            case 1:
                // Task 8 is queued before the form items are created.
                Logger.logInfo(TAG, "Running due to network task");
                sendTaskRequest8(s);
                FormActions.createFormItems();
                break;

            /**
             * Run recurring task.
             */
            case 15:
                // These steps run in this order on the calling thread. The sendTaskRequest calls
                // only queue work: tasks 8, 18 and 21 start right away, and tasks 4 and 10 start
                // after their delays.
                Logger.logInfo(TAG, "Running due to recurring task");
                sendTaskRequest8(s);
                    sendTaskRequest18(s);
                    CommandHandler.ensureLongPolling();
                    sendTaskRequest10(s);
                    refreshConfig();
                    CommandScheduler.processPendingCommands();
                    CommandHandler.runHistoryMaintenance();
                    refreshHistory();
                    sendTaskRequest21(s);
                    sendTaskRequest4(s);
                    sendVehicleIdRequest();
                    CommandHandler.verifyManualDbDelta();
                    CommandHandler.verifyDbIfDue();
                    CommandHandler.verifyImagesDelta();
                    CommandHandler.verifyVersionNumbers();
                    // A day after the last drift check, a one-shot fix with the verify-time flag
                    // has its position sent to the time check (task 32).
                    if (RefreshThrottle.isStale(2)) {
                        ServiceGpsOneShotOreo.startOneShot(AppReve.getInstance2(), new Intent("com.mivolix.android.transitcheck.GPS_ACTION_VERIFY_TIME").putExtra("com.mivolix.android.transitcheck.GPS_ACTION_VERIFY_TIME", true));
                    }
                    s.scheduleImmediate(TaskFactory.createTask(26, new Bundle()), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
                    FormActions.createFormItems();
                    FormActions.sendFormsRequest();
                break;

            case 7:
                CommandHandler.startTabletInit(queueId);
                break;

            case 8:
                CommandHandler.toggleLongPolling(queueId);
                break;

            case 9:
                CommandHandler.applyRetryCommand(queueId);
                break;

            case 11:
                CommandHandler.updateGpsInterval(queueId);
                break;

            case 12:
                CommandHandler.resetTaskMaster(queueId);
                break;

            case 13:
                CommandHandler.downloadApk(queueId);
                break;

            case 14:
                CommandHandler.installApk(queueId);
                break;

            case 10:
                CommandHandler.sendLocationTasks(queueId);
                break;

            // Reason 5 queues task 8 only, without the form work of reason 1.
            case 5:
                sendTaskRequest8(s);
                break;

            case 16:
                CommandHandler.resetFailedDeltas(queueId);
                break;

            /**
             * Responds to any unknowns.
             */
            default:
                // Unhandled reasons, including the -1 default when START_REASON is missing, are
                // only logged.
                Logger.logWarning(TAG, "Invalid TaskMaster reason provided: " + reason);

        }

    }

}
