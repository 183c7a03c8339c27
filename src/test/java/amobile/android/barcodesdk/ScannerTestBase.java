package amobile.android.barcodesdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amobile.android.barcodesdk.setting.SettingPreference;
import android.app.Application;
import android.barcode.BarCodeManager;
import android.content.Intent;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Scanner app tests: bindService reaches the manifest's real services (as on the device), the
 * scanner settings are written where the settings screen writes them, and waits idle the main
 * looper while the scanner threads work.
 */
public abstract class ScannerTestBase {
    protected Application app;

    @Before
    public void realServices() {
        System.setProperty("robolectric.bindRealServices", "true");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void noRealServices() {
        System.clearProperty("robolectric.bindRealServices");
    }

    protected void set(String key, Object value) {
        if (value instanceof Boolean) SettingPreference.sSetBoolean(app, key, (Boolean) value);
        else if (value instanceof Integer) SettingPreference.sSetInt(app, key, (Integer) value);
        else SettingPreference.sSetString(app, key, (String) value);
    }

    /** A GT-500 tablet: its firmware scanner, the system service "barcode", is returned. */
    protected BarCodeManager gt500Scanner() {
        ShadowBuild.setManufacturer("AMOBILE");
        ShadowBuild.setModel("GT-500");
        BarCodeManager scanner = new BarCodeManager();
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("barcode", scanner);
        return scanner;
    }

    protected void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    protected void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The next service start request for the given class (skipping other starts). */
    protected Intent nextStartedService(Class<?> service) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && service.getName().equals(i.getComponent().getClassName())) return i;
        }
        throw new AssertionError(service.getSimpleName() + " not started");
    }

    /** The barcodes sent out as the BROADCAST_BARCODE broadcast so far. */
    protected List<String> broadcastBarcodes() {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("BROADCAST_BARCODE".equals(i.getAction()) && i.hasExtra("BROADCAST_BARCODE_STRING")) {
                out.add(i.getStringExtra("BROADCAST_BARCODE_STRING"));
            }
        }
        return out;
    }
}
