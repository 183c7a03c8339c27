package testsupport;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric's runner for tests that start the app. After each test Robolectric calls the app's
 * Application.onTerminate(), whose System.exit(0) NoExitListener turns into a SecurityException:
 * that one is the end of the test's process, not a failure.
 * Robolectric makes a new Application for each test but keeps the classes, so the app's
 * process-wide singletons are cleared first, as a new process would have them.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    public static final String ANDROID_ID = "9774d56d682e549c";

    private static final String[][] SINGLETONS = {
            {"com.mivolix.android.transitcheck.inspection.DbSchemaUpgrader", "instance"},
            {"app.util.RefreshThrottle", "syncTimeDao"},
            {"com.mivolix.android.transitcheck.usb.UsbCardReader", "instance"},
            {"org.greenrobot.eventbus.EventBus", "defaultInstance"},
            {"androidx.core.app.JobIntentService", "sClassWorkEnqueuer"},
            {"androidx.core.content.FileProvider", "sCache"},
            {"androidx.startup.AppInitializer", "sInstance"},
            {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"},
            {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"},
            {"app.core.FlashlightController", "torchOn"},
            {"amobile.android.barcodesdk.ui.FlyScanButtonActivity", "sGT500"},
            {"amobile.android.barcodesdk.ui.DummyService", "sGT500"},
            {"amobile.android.barcodesdk.ui.DummyService", "sThis"},
            {"amobile.android.barcodesdk.ui.DummyService", "s_wakeUp"},
            {"amobile.android.barcodesdk.ui.DummyService", "m_cameraUI"},
            {"amobile.android.barcodesdk.ui.DummyService", "m_cameraUI_external"},
            {"amobile.android.barcodesdk.ui.DummyService", "s_setting"},
            {"amobile.android.barcodesdk.ui.HardKeyScanActivity", "s_isBound"},
            {"amobile.android.barcodesdk.ui.HardKeyScanActivity", "s_theService"},
            {"amobile.android.barcodesdk.ui.HardKeyScanActivity", "s_resultMessenger"},
    };

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod)
            throws Throwable {
        for (String[] singleton : SINGLETONS) {
            Field field = sandbox.getRobolectricClassLoader().loadClass(singleton[0])
                    .getDeclaredField(singleton[1]);
            field.setAccessible(true);
            if (Map.class.isAssignableFrom(field.getType())) {
                ((Map<?, ?>) field.get(null)).clear();
            } else {
                field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
            }
        }
        // A device has its ANDROID_ID before the app starts (app.util.XorCipher keeps the first it reads).
        ClassLoader loader = sandbox.getRobolectricClassLoader();
        loader.loadClass("android.provider.Settings$Secure").getMethod("putString",
                loader.loadClass("android.content.ContentResolver"), String.class, String.class)
                .invoke(null, null, "android_id", ANDROID_ID);
        super.beforeTest(sandbox, method, bootstrappedMethod);
        // ReportHistoryHelper keeps the app's database in a static final: the new app's, as a new process would have.
        Field db = Class.forName("com.mivolix.android.transitcheck.activities.history.ReportHistoryHelper", true, loader)
                .getDeclaredField("database");
        Object app = loader.loadClass("com.mivolix.android.transitcheck.AppReve").getMethod("getInstance2").invoke(null);
        Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        unsafe.putObject(unsafe.staticFieldBase(db), unsafe.staticFieldOffset(db), app.getClass().getMethod("getDatabase").invoke(app));
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            // The process ends here: its scheduler threads end with it, before they can reach the next
            // test's application or portal.
            ClassLoader loader = bootstrappedMethod.getDeclaringClass().getClassLoader();
            Field session = loader.loadClass("app.core.TransitCheckApplication").getDeclaredField("appSession");
            session.setAccessible(true);
            Object scheduler = session.get(null);
            if (scheduler != null) {
                Field executor = scheduler.getClass().getDeclaredField("executor");
                executor.setAccessible(true);
                ExecutorService threads = (ExecutorService) executor.get(scheduler);
                threads.shutdownNow();
                threads.awaitTermination(10, TimeUnit.SECONDS);
            }
            // Each sandbox has its own portal.PortalServer, all on one port: free it for the next test.
            loader.loadClass("portal.PortalServer").getMethod("stop").invoke(null);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
        try {
            super.afterTest(method, bootstrappedMethod);
        } catch (RuntimeException e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (NoExitListener.MESSAGE.equals(t.getMessage())) {
                    return;
                }
            }
            throw e;
        }
    }
}
