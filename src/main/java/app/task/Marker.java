package app.task;

/**
 * Common base of the task factories (app.update.task.TaskFactory extends it).
 */
public class Marker {
}
