package testsupport;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * The job scheduler keeps the work enqueued for a JobIntentService (Robolectric's drops it), so a test can hand
 * it to the service as the system would: @Config(shadows = JobWork.class), then take(ServiceClass).
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final List<JobWorkItem> WORK = new ArrayList<>();
    private static final List<String> SERVICES = new ArrayList<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (WORK) {
            WORK.add(work);
            SERVICES.add(job.getService().getClassName());
        }
        return super.enqueue(job, work);
    }

    /** The intents enqueued for this service so far, oldest first; they leave the queue. */
    public static List<Intent> take(Class<?> service) {
        List<Intent> intents = new ArrayList<>();
        synchronized (WORK) {
            for (int i = 0; i < WORK.size(); i++) {
                if (SERVICES.get(i).equals(service.getName())) {
                    intents.add(WORK.remove(i).getIntent());
                    SERVICES.remove(i--);
                }
            }
        }
        return intents;
    }

    @Resetter
    public static void reset() {
        synchronized (WORK) {
            WORK.clear();
            SERVICES.clear();
        }
    }
}
