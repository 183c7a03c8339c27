package testsupport;

import android.os.Bundle;

import com.mivolix.android.transitcheck.services.TaskFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/** The app's background work as time brings it, and reads the main thread may not make. */
public final class Background {
    private Background() {
    }

    /** TaskMaster's next recurring run (START_REASON 15, every 300 s), now, on a worker thread. */
    public static void nextRecurringRun() throws InterruptedException {
        Bundle recurring = new Bundle();
        recurring.putInt("START_REASON", 15);
        Thread run = new Thread(TaskFactory.createTask(99, recurring));
        run.start();
        run.join();
    }

    /** Room refuses queries on the main thread: runs the read on another one. */
    public static <T> T offMain(Callable<T> read) {
        FutureTask<T> task = new FutureTask<>(read);
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
