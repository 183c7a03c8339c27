package app.sync;

import app.scheduler.SchedulePolicy;
import app.scheduler.TaskScheduler;
import app.task.Task;
import app.update.task.CallbackUpdateTask;
import app.update.task.PlaceholderUpdateTask;
import app.update.task.NamedUpdateTask;
import app.update.task.TemplateUpdateTask;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Scheduling policy keyed on task type. Types 100 and 102 allow one running task per type. Types
 * 101 and 103 to 105 allow one running task per key. Every other type is refused.
 */
public class TaskGuard extends SchedulePolicy {
    private final static String TAG = "b";
    private final TaskScheduler queue;

    public TaskGuard(TaskScheduler aQueue)
    {
        queue = aQueue;
    }

    // refuses when an immediate task of the same type is still running; finished ones are dropped from the queue
    private boolean canScheduleImmediate(Task task)
    {
        boolean check = true;
        List<TaskScheduler.ScheduledTask> completed = new ArrayList<>();
        for(TaskScheduler.ScheduledTask st : queue.getImmediateTasks())
        {
            if (st.getTask().getType() == task.getType()) {
                Future f = st.getFuture();
                if (f.isDone() == false) {
                    Logger.logInfo(TAG, "Immediate task is not done executing. Cannot schedule." + task.getClass().getSimpleName());
                    check = false;
                    break;
                }
                // Finished entries seen before a running match are still purged, because removal
                // happens even when scheduling is refused.
                completed.add(st);
            }
        }

        // Removing after the loop avoids changing the list while it is being iterated, which
        // standard lists reject with ConcurrentModificationException.
        if ( completed.size() > 0 )
            queue.getImmediateTasks().removeAll(completed);

        return check;
    }

    /**
     * The key comes from the task's subclass: file name, name, template id or record id. A task of
     * none of these classes compares "NOT_EMPTY" with "EMPTY", so it is never a duplicate. A
     * queued task of the same type is cast to the same class, so equal types must mean equal
     * classes.
     */
    private boolean hasDuplicateTask(Task task)
    {
        boolean duplicate = false;
        boolean isAForm = task instanceof PlaceholderUpdateTask;
        boolean isANamed = task instanceof NamedUpdateTask;
        boolean isATemplate = task instanceof TemplateUpdateTask;
        boolean isACallback = task instanceof CallbackUpdateTask;
        String taskKey = "NOT_EMPTY";

        if ( isAForm )
            taskKey = ((PlaceholderUpdateTask)task).getName();
        if ( isANamed )
            taskKey = ((NamedUpdateTask)task).getName();
        if ( isATemplate )
            taskKey = ((TemplateUpdateTask)task).getTemplateId();
        if ( isACallback )
            taskKey = ((CallbackUpdateTask)task).getRecordId();

        for (TaskScheduler.ScheduledTask st : queue.getImmediateTasks()) {
            if (st.getTask().getType() == task.getType() )
            {
                String key2 = "EMPTY";
                if ( isAForm )
                    key2 = ((PlaceholderUpdateTask)st.getTask()).getName();
                if ( isANamed )
                    key2 = ((NamedUpdateTask)st.getTask()).getName();
                if ( isATemplate )
                    key2 = ((TemplateUpdateTask)st.getTask()).getTemplateId();
                if ( isACallback )
                    key2 = ((CallbackUpdateTask)st.getTask()).getRecordId();

                // Only a still-running match blocks scheduling. A finished task with the same key
                // is ignored here and, unlike in canScheduleImmediate, it is not removed.
                if (key2.equals(taskKey))
                {
                    Future f = st.getFuture();
                    if (f.isDone() == false) {
                        Logger.logInfo(TAG, "TaskCore with same string id: " + taskKey + " already scheduled: " + task.getClass().getSimpleName());
                        duplicate = true;
                        break;
                    }
                }

            }
        }
        return duplicate;
    }

    @Override
    public boolean isAllowed(Task aTask) {

        boolean allowSchedule = false;
        switch(aTask.getType()) {
            case 100:
            case 102:
                allowSchedule = canScheduleImmediate(aTask);
                break;

            case 101:
            case 103:
            case 104:
            case 105:
                // don't schedule a task if another task is pending with the same key
                if ( hasDuplicateTask(aTask) == true )
                    allowSchedule = false;
                else
                    allowSchedule = true;
                break;

            default:
                allowSchedule = false;
                break;
        }
        return allowSchedule;
    }
}
