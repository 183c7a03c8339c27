/*
 * Decides whether a task may enter the scheduler by looking for an unfinished earlier copy in the
 * scheduler's immediate-task list; an entry counts as pending while its future is not done.
 * isAllowed picks the comparison by task type. Some types only need no other task of the same type
 * to be pending; others match on queue id, a numeric id or a string id; two types are always
 * allowed and unlisted types are refused. canScheduleImmediate also removes finished same-type
 * entries from that list, so it changes scheduler state as a side effect.
 */
package com.mivolix.android.transitcheck.commands;

import com.mivolix.android.transitcheck.tasks.CommandAcknowledgeTask;
import com.mivolix.android.transitcheck.tasks.InspectionUploadTask;
import com.mivolix.android.transitcheck.tasks.MaintenanceItemsSync;
import com.mivolix.android.transitcheck.tasks.ReportDownloadTask;
import com.mivolix.android.transitcheck.tasks.SendSingleImageTask;
import com.mivolix.android.transitcheck.tasks.StaffAgreementsTask;

import app.scheduler.SchedulePolicy;
import app.scheduler.TaskScheduler;
import app.task.Task;
import app.util.Logger;

import java.util.ArrayList;

/**
 * Schedule policy that refuses tasks which are already pending in the scheduler.
 */
public class DuplicateTaskGuard extends SchedulePolicy {
    private final static String LOG_TAG = "b";

    /**
     * The scheduler whose immediate-task list every check reads.
     */
    private final TaskScheduler scheduler;

    public DuplicateTaskGuard(TaskScheduler taskScheduler) {
        scheduler = taskScheduler;
    }

    /**
     * Returns true when an unfinished task of the same type and queue id is pending. A negative
     * queue id on a type other than 99 falls back to the type-only check.
     */
    private boolean hasDuplicateTask(Task task) {

        // type 99 tasks without a queue id are never treated as duplicates
        if(task.getType() == 99) {
            if(task.getQueueId() < 0) {
                return false;
            }
        }

        boolean hasDuplicate = false;

        if(task.getQueueId() < 0) {
            hasDuplicate = !canScheduleImmediate(task);
        } else {

            for(TaskScheduler.ScheduledTask scheduledTask : this.scheduler.getImmediateTasks()) {
                if((scheduledTask.getTask().getType() == task.getType()) && (scheduledTask.getTask().getQueueId() == task.getQueueId())) {

                        if(!scheduledTask.getFuture().isDone()) {

                            if(task instanceof CommandAcknowledgeTask) {

                               // An acknowledgement for a different state of the same command is
                               // not a duplicate, so the search continues with the next entry.
                               if(((CommandAcknowledgeTask)task).getState() != ((CommandAcknowledgeTask)scheduledTask.getTask()).getState()) {
                                   continue;
                               }

                               Logger.logInfo(LOG_TAG, "TaskCore with same command state " + task.getQueueId() + "  is already scheduled: " + task.getClass().getSimpleName());
                            } else {
                               Logger.logInfo(LOG_TAG, "TaskCore with same command id " + task.getQueueId() + "  is already scheduled: " + task.getClass().getSimpleName());
                            }

                            hasDuplicate = true;
                            break;
                        }
                }
            }
        }

        return hasDuplicate;
    }

    /**
     * Returns false at the first unfinished task of the same type. Because of the break, only
     * finished entries seen before that point are removed.
     */
    private boolean canScheduleImmediate(Task task) {
        ArrayList<TaskScheduler.ScheduledTask> removalList = new ArrayList <>();

        boolean canSchedule = true;
        for (TaskScheduler.ScheduledTask scheduledTask : this.scheduler.getImmediateTasks()) {
            if (scheduledTask.getTask().getType() == task.getType()) {
                if (scheduledTask.getFuture().isDone()) {
                    removalList.add(scheduledTask);
                } else {
                    canSchedule = false;
                    Logger.logInfo(LOG_TAG, "Immediate task is not done executing. Cannot schedule: " + task.getClass().getSimpleName());
                    break;
                }
            }
        }

        // finished tasks of the same type are dropped from the scheduler
        if (removalList.size() > 0) {
            // Removal goes through the list returned by getImmediateTasks.
            this.scheduler.getImmediateTasks().removeAll(removalList);
        }
        return canSchedule;
    }

    /**
     * Compares an inspection, portal or staff id between tasks of the same type. For example, an
     * unfinished upload for inspection 42 blocks a new upload for inspection 42.
     */
    private boolean hasDuplicateLongId(Task task) {

        long instance_id = -999;
        long target_id = -999;

        if (task instanceof InspectionUploadTask) {
            instance_id = ((InspectionUploadTask) task).getInspectionId();
        } else if (task instanceof ReportDownloadTask) {
            instance_id = ((ReportDownloadTask) task).getPortalId();
        } else if (task instanceof StaffAgreementsTask) {
            instance_id = ((StaffAgreementsTask) task).getStaffId();
        }

        for (TaskScheduler.ScheduledTask scheduledTask : this.scheduler.getImmediateTasks()) {

            if (scheduledTask.getTask().getType() == task.getType()) {

                // For a class with no id branch, target_id stays -1 and never equals instance_id's
                // -999, so no duplicate is found.
                target_id = -1;

                if (task instanceof InspectionUploadTask) {
                    target_id = ((InspectionUploadTask) scheduledTask.getTask()).getInspectionId();
                } else if (task instanceof ReportDownloadTask) {
                    target_id = ((ReportDownloadTask) scheduledTask.getTask()).getPortalId();
                } else if (task instanceof StaffAgreementsTask) {
                    target_id = ((StaffAgreementsTask) scheduledTask.getTask()).getStaffId();
                }

                if (target_id == instance_id) {
                    if (!scheduledTask.getFuture().isDone()) {
                        Logger.logInfo(LOG_TAG, "TaskCore with same long id: " + instance_id + " already scheduled: " + task.getClass().getSimpleName());
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Compares an image path or vehicle id between tasks of the same type. For unlisted classes,
     * "EMPTY" never equals "NOT_EMPTY", so nothing matches. target_id must not be null, since
     * equals is called on it.
     */
    private boolean hasDuplicateStringId(Task task) {

        String id = "NOT_EMPTY";
        String target_id = "NOT_EMPTY";

        if (task instanceof SendSingleImageTask) {
            id = ((SendSingleImageTask) task).getPath();
        }
        if(task instanceof MaintenanceItemsSync) {
            id = ((MaintenanceItemsSync)task).getVehicleId();
        }

        for (TaskScheduler.ScheduledTask scheduledTask : this.scheduler.getImmediateTasks()) {

            if (scheduledTask.getTask().getType() == task.getType()) {

                target_id = "EMPTY";

                if (task instanceof SendSingleImageTask) {
                    target_id = ((SendSingleImageTask) scheduledTask.getTask()).getPath();
                }
                if(task instanceof MaintenanceItemsSync) {
                    target_id = ((MaintenanceItemsSync)scheduledTask.getTask()).getVehicleId();
                }

                if(target_id.equals(id)) {
                    if (!scheduledTask.getFuture().isDone()) {
                        Logger.logInfo(LOG_TAG, "TaskCore with same string id: " + target_id + " already scheduled: " + task.getClass().getSimpleName());
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns true when the task may be scheduled. Types outside every case are refused.
     */
    @Override
    public boolean isAllowed(Task task) {

        boolean hasDuplicate = false;

        // the task type decides how an earlier copy is looked for
        switch (task.getType()) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 17:
            case 19:
            case 21:
            case 24:
            case 25:
            case 26:
            case 31:
            case 32:
            case 33:
            case 34:
            case 37:
            case 38:
                // These types allow at most one unfinished task per type, whatever their ids.
                return canScheduleImmediate(task);
            case 99:
            case 14:
            case 15:
            case 16:
            case 18:
            case 20:
            case 22:
            case 23:
            case 27:
            case 29:
            case 30:
                hasDuplicate = hasDuplicateTask(task);
                break;
            case 6:
            case 11:
            case 35:
                hasDuplicate = hasDuplicateLongId(task);
                break;
            case 36:
            case 39:
                // No list check is made, and nothing is removed from the scheduler.
                return true;
            case 13:
            case 28:
                hasDuplicate = hasDuplicateStringId(task);
                break;
            default:
                return false;
        }

        return !hasDuplicate;
    }

}
