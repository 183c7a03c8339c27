package app.scheduler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import app.core.TransitCheckApplication;
import app.scheduler.TaskScheduler.ScheduleMode;
import app.task.Task;
import com.mivolix.android.transitcheck.services.TaskFactory;

import org.junit.Test;
import org.junit.runner.RunWith;

import testsupport.AppTestRunner;

/** The policies AppReve gives the scheduler: DuplicateTaskGuard for TRANSIT_CHECK, TaskGuard for TRANSIT_FORMS. */
@RunWith(AppTestRunner.class)
public class SchedulePoliciesTest {
    private final TaskScheduler scheduler = TransitCheckApplication.getInstance().getTaskScheduler();

    private static Bundle bundle(String key, long value) {
        Bundle b = new Bundle();
        b.putLong(key, value);
        return b;
    }

    private boolean check(int type, Bundle args) {
        return scheduler.scheduleDelayed(TaskFactory.createTask(type, args), 600, ScheduleMode.TRANSIT_CHECK);
    }

    private boolean forms(int type, Bundle args) {
        Task task = app.update.task.TaskFactory.createTask(type, args);
        return scheduler.scheduleDelayed(task, 600, ScheduleMode.TRANSIT_FORMS);
    }

    @Test
    public void checkPolicyRefusesPendingDuplicates() {
        // one pending task per type, until it is done
        assertTrue(check(37, new Bundle()));
        assertFalse(check(37, new Bundle()));
        scheduler.cancelTasks(scheduler.getImmediateTasksOfTypes(37));
        assertTrue(check(37, new Bundle()));

        // uploads: one per inspection id
        assertTrue(check(11, bundle("_id", 5)));
        assertFalse(check(11, bundle("_id", 5)));
        assertTrue(check(11, bundle("_id", 6)));

        // lock commands are never held back
        assertTrue(check(36, new Bundle()));
        assertTrue(check(36, new Bundle()));
    }

    @Test
    public void formsPolicyKeysTemplateUpdatesAndRefusesOtherTypes() {
        Bundle three = new Bundle();
        three.putInt("TEMPLATE_ID", 3);
        Bundle four = new Bundle();
        four.putInt("TEMPLATE_ID", 4);
        assertTrue(forms(101, three));
        assertFalse(forms(101, three));
        assertTrue(forms(101, four));

        assertTrue(forms(102, new Bundle()));
        assertFalse(forms(102, new Bundle()));

        // a check task is not a forms task
        assertFalse(scheduler.scheduleDelayed(TaskFactory.createTask(37, new Bundle()), 600, ScheduleMode.TRANSIT_FORMS));
    }
}
