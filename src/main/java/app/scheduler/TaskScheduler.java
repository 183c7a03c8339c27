package app.scheduler;

import app.task.Task;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on a thread pool: at once, after a delay, or at a fixed period. All delays and
 * periods are in seconds. A one-shot task (immediate or delayed) is scheduled only when the policy
 * of its mode allows it: the check policy for TRANSIT_CHECK, the forms policy for TRANSIT_FORMS.
 */
public class TaskScheduler {
    private static final String TAG = "TaskScheduler";

    public enum ScheduleMode {
        TRANSIT_CHECK,
        TRANSIT_FORMS
    }

    /** A scheduled task and its future. */
    public static class ScheduledTask {
        private final Task task;
        private final Future<?> future;

        ScheduledTask(Task task, Future<?> future) {
            this.task = task;
            this.future = future;
        }

        public Task getTask() {
            return task;
        }

        public Future<?> getFuture() {
            return future;
        }
    }

    /** A recurring task and its future. */
    public static class RecurringJob extends ScheduledTask {
        RecurringJob(Task task, Future<?> future) {
            super(task, future);
        }
    }

    public static class RecurringTask extends RecurringJob {
        RecurringTask(Task task, Future<?> future) {
            super(task, future);
        }
    }

    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(6, runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });
    private final List<ScheduledTask> immediateTasks = new CopyOnWriteArrayList<>();
    private final List<RecurringTask> recurringTasks = new CopyOnWriteArrayList<>();
    private SchedulePolicy checkPolicy;
    private SchedulePolicy formsPolicy;

    public TaskScheduler() {
        executor.setRemoveOnCancelPolicy(true);
    }

    public void setCheckPolicy(SchedulePolicy policy) {
        checkPolicy = policy;
    }

    public void setFormsPolicy(SchedulePolicy policy) {
        formsPolicy = policy;
    }

    private boolean isAllowed(Task task, ScheduleMode mode) {
        if (task == null) {
            Logger.logWarning(TAG, "No task to schedule");
            return false;
        }
        SchedulePolicy policy = mode == ScheduleMode.TRANSIT_FORMS ? formsPolicy : checkPolicy;
        return policy == null || policy.isAllowed(task);
    }

    public synchronized boolean scheduleDelayed(Task task, long delaySeconds, ScheduleMode mode) {
        purgeFinished();
        if (!isAllowed(task, mode)) {
            return false;
        }
        immediateTasks.add(new ScheduledTask(task, executor.schedule(task, Math.max(0L, delaySeconds), TimeUnit.SECONDS)));
        return true;
    }

    public boolean scheduleImmediate(Task task, ScheduleMode mode) {
        return scheduleDelayed(task, 0L, mode);
    }

    public boolean scheduleTask(Task task, ScheduleMode mode) {
        return scheduleImmediate(task, mode);
    }

    public boolean schedule(Task task, ScheduleMode mode) {
        return scheduleImmediate(task, mode);
    }

    public boolean schedule(Task task, long delaySeconds, ScheduleMode mode) {
        return scheduleDelayed(task, delaySeconds, mode);
    }

    /** Runs the task every periodSeconds, the first time after delaySeconds. */
    public synchronized boolean scheduleRecurring(Task task, long periodSeconds, long delaySeconds) {
        if (task == null || periodSeconds <= 0 || executor.isShutdown()) {
            Logger.logWarning(TAG, "Unable to schedule recurring task");
            return false;
        }
        recurringTasks.add(new RecurringTask(task, executor.scheduleAtFixedRate(task, Math.max(0L, delaySeconds), periodSeconds, TimeUnit.SECONDS)));
        return true;
    }

    /** Runs a plain Runnable once after delaySeconds, outside the policies. */
    public void scheduleRequest(Runnable request, int delaySeconds) {
        executor.schedule(request, Math.max(0, delaySeconds), TimeUnit.SECONDS);
    }

    /** The one-shot tasks (immediate and delayed) not yet purged; policies may remove entries. */
    public List<ScheduledTask> getImmediateTasks() {
        return immediateTasks;
    }

    /** The unfinished one-shot tasks of the given types. */
    public ArrayList<ScheduledTask> getImmediateTasksOfTypes(int... types) {
        ArrayList<ScheduledTask> result = new ArrayList<>();
        for (ScheduledTask st : immediateTasks) {
            for (int type : types) {
                if (st.getTask().getType() == type && !st.getFuture().isDone()) {
                    result.add(st);
                    break;
                }
            }
        }
        return result;
    }

    /** Drops the finished or cancelled one-shot and recurring entries. */
    public void purgeFinished() {
        for (ScheduledTask st : immediateTasks) {
            if (st.getFuture().isDone()) {
                immediateTasks.remove(st);
            }
        }
        for (RecurringTask rt : recurringTasks) {
            if (rt.getFuture().isDone()) {
                recurringTasks.remove(rt);
            }
        }
    }

    public ArrayList<RecurringTask> getRecurringTasksOfType(int type) {
        ArrayList<RecurringTask> result = new ArrayList<>();
        for (RecurringTask rt : recurringTasks) {
            if (rt.getTask().getType() == type && !rt.getFuture().isDone()) {
                result.add(rt);
            }
        }
        return result;
    }

    public ArrayList<RecurringJob> getRecurringTasks(int type) {
        return new ArrayList<RecurringJob>(getRecurringTasksOfType(type));
    }

    /** Cancels the given scheduled or recurring tasks (a running one finishes its current run). */
    public void cancelTasks(List<? extends ScheduledTask> tasks) {
        if (tasks == null) {
            return;
        }
        for (ScheduledTask st : tasks) {
            st.getFuture().cancel(false);
            immediateTasks.remove(st);
            recurringTasks.remove(st);
        }
    }

    public void cancelRecurring(List<? extends ScheduledTask> tasks) {
        cancelTasks(tasks);
    }

    /** Cancels every one-shot and recurring task; mayInterrupt also interrupts running ones. */
    public synchronized void cancelAll(boolean mayInterrupt) {
        for (ScheduledTask st : immediateTasks) {
            st.getFuture().cancel(mayInterrupt);
        }
        for (RecurringTask rt : recurringTasks) {
            rt.getFuture().cancel(mayInterrupt);
        }
        immediateTasks.clear();
        recurringTasks.clear();
    }
}
