package amobile.android.barcodesdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import amobile.android.barcodesdk.ScannerTestBase;
import amobile.android.barcodesdk.api.Wrapper;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import com.mivolix.android.transitcheck.activities.ActivityMain;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import testsupport.AppTestRunner;

/** Screen off releases the scanner and the overlays; screen on takes the scanner back. */
@RunWith(AppTestRunner.class)
public class ScreenOnOffTest extends ScannerTestBase {
    private final List<Intent> handled = new ArrayList<>();

    /** Hands the screen broadcast's start request to the running DummyService, as the system does. */
    private void screen(DummyService dummy, boolean on) throws Exception {
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(on);
        app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
        idle();
        Intent start = nextStartedService(DummyService.class);
        assertEquals(on ? "on" : "off", start.getStringExtra(ScreenOnOffReceiver.sc_stateKey));
        dummy.onStartCommand(start, 0, 2);
        idle();
    }

    private List<String> stopped() {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) names.add(i.getComponent().getClassName().substring(30));
        Collections.sort(names);
        return names;
    }

    @Test
    public void screenOffReleasesAndScreenOnRestores() throws Exception {
        ShadowBuild.setManufacturer("AMOBILE");
        set("setting_fly_button_visible", true);
        set("setting_camera_button", true);
        Robolectric.buildActivity(FlyScanButtonActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // the main app holds the scan service too (its BarcodeScanner's Wrapper)
        new Wrapper(app, null).Open();
        idle();
        DummyService dummy = DummyService.sGetInstance();
        assertNotNull(dummy);
        stopped();
        while (shadowOf(app).getNextStartedService() != null) { }

        screen(dummy, false);
        assertNull(DummyService.sGetInstance());
        assertEquals("[AMDashBoardSevice, ButtonService]", stopped().toString());

        screen(dummy, true);
        assertNotNull(DummyService.sGetInstance());
        // getRunningTasks lists only the app's own tasks: none yet, then its main screen in front
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, ActivityMain.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        nextStartedService(AMDashBoardSevice.class);
    }
}
