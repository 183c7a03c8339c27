package testsupport;

import java.security.Permission;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Robolectric ends every test by calling Application.onTerminate(), and the app's onTerminate (like its
 * crash handler) calls System.exit, which would end the test JVM. This listener keeps the JVM alive:
 * a System.exit call throws a SecurityException instead (AppTestRunner lets the one at teardown pass).
 */
@SuppressWarnings("removal")
public class NoExitListener extends RunListener {
    static final String MESSAGE = "System.exit blocked in tests";

    @Override
    public void testRunStarted(Description description) {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
                if (perm.getName().startsWith("exitVM")) {
                    throw new SecurityException(MESSAGE);
                }
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
                checkPermission(perm);
            }
        });
    }

    @Override
    public void testRunFinished(org.junit.runner.Result result) {
        System.setSecurityManager(null);
    }
}
