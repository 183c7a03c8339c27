package app.scheduler;

import app.task.Task;

/**
 * Decides whether a task may be scheduled now (see TaskScheduler.ScheduleMode).
 */
public abstract class SchedulePolicy {

    public abstract boolean isAllowed(Task task);
}
