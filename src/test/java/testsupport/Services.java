package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Services the app starts, run as the system runs them (Robolectric only records the start). */
public final class Services {
    private Services() {
    }

    /**
     * Waits (up to 30 s) until the app starts this service with this action (null: any), skipping other starts;
     * creates the service and delivers the start to it.
     */
    public static <T extends Service> ServiceController<T> next(Class<T> type, String action) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        Tablet.await(type.getSimpleName() + " to be started", () -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())
                        && (action == null || action.equals(next.getAction()))) {
                    started[0] = next;
                    return true;
                }
            }
            return false;
        });
        return Robolectric.buildService(type, started[0]).create().startCommand(0, 1);
    }
}
