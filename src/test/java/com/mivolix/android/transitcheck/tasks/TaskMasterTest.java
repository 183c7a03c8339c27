package com.mivolix.android.transitcheck.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.job.JobScheduler;
import android.content.Context;

import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.RecurringTask;
import com.mivolix.android.transitcheck.inspection.TemplateImage;
import com.mivolix.android.transitcheck.services.ServiceGpsOneShotOreo;

import app.core.TransitCheckApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import portal.PortalServer;
import testsupport.AppTestRunner;
import testsupport.Background;
import testsupport.Tablet;

/** The periodic sync that init starts, and its throttle on the Room timeProcessed rows. */
@RunWith(AppTestRunner.class)
public class TaskMasterTest {

    private static int count(String path) {
        return PortalServer.received(path).size();
    }

    static boolean processed(int type) {
        return Background.offMain(() -> TransitCheckApplication.getInstance().getAppDatabase()
                .getTimeProcessedDao().findByType(type) != null);
    }

    @Test
    public void recurringRunSyncsWithThePortalThenThrottles() throws Exception {
        new Tablet().register();
        // init's start-up TaskMaster makes the recurring one (every 300 s), whose first run is now
        // (a version the check finds changed asks its own delta)
        Tablet.await("the first sync", () -> count("/api/delta/") > 0 && count("/api/version-numbers") == 1
                && count("/api/commands/1001") == 1 && count("/api/device-logs") > 0 && processed(5) && processed(7)
                && AppReve.getInstance2().getAppSession().getImmediateTasksOfTypes(23, 37).isEmpty());
        int deltas = count("/api/delta/");
        assertEquals(1, AppReve.getInstance2().getAppSession().getRecurringTasks(99).size());
        assertEquals(300L, (long) RecurringTask.getByTaskId(AppReve.getInstance2().getDatabase(), 99).getPeriod());
        // the drift check asks the one-shot location service for a fix
        JobScheduler jobs = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobs.getPendingJob(1));
        assertEquals(ServiceGpsOneShotOreo.class.getName(), jobs.getPendingJob(1).getService().getClassName());

        // the next recurring run: delta and version checks are throttled, commands and logs are not,
        // and the template images (on the tablet now) go to the image delta
        Tablet.await("the template images", () -> TemplateImage.getRowCount() == 4);
        Background.nextRecurringRun();
        Tablet.await("the second run", () -> count("/api/commands/1001") == 2 && count("/api/images-delta") == 1);
        assertEquals(deltas, count("/api/delta/"));
        assertEquals(1, count("/api/version-numbers"));
    }
}
