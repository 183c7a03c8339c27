package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.recyclerview.widget.RecyclerView;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.activities.ActivityMain;
import com.mivolix.android.transitcheck.services.ServiceGps;
import com.mivolix.core.activity.ActivityLogList;
import com.mivolix.core.activity.ActivityTimeout;

import app.database.ConfigStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.drawer.DrawerActionsTest;
import testsupport.AppTestRunner;
import testsupport.InspectionStart;
import testsupport.Tablet;
import testsupport.Tiles;

/** Settings from the admin menu (PIN-locked extras), the admin menu refused, the inactivity screen. */
@RunWith(AppTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Activity staffMenu() {
        Tablet tablet = new Tablet();
        tablet.register();
        tablet.signIn("jdoe", "1234");
        return tablet.pickVehicle("1402");
    }

    /** The settings rows on screen, as the list lays them out. */
    private static RecyclerView list(Activity settings) {
        RecyclerView list = ((FragmentActivity) settings).getSupportFragmentManager().getFragments().get(0)
                .getView().findViewById(androidx.preference.R.id.recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    private static List<String> rows(Activity settings) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list(settings);
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.title)).getText().toString());
        }
        return titles;
    }

    private static void tapRow(Activity settings, String title) {
        RecyclerView list = list(settings);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.contentEquals(((TextView) row.findViewById(android.R.id.title)).getText())) {
                row.performClick();
                Tablet.idle();
                return;
            }
        }
        throw new AssertionError("no settings row " + title);
    }

    /** Five taps on About ask for the PIN; the user types it and presses OK. */
    private static void enterPin(Activity settings, String pin) {
        for (int i = 0; i < 4; i++) {
            tapRow(settings, "About");
        }
        assertEquals("", Tablet.dialog());
        tapRow(settings, "About");
        assertTrue(Tablet.dialog(), Tablet.dialog().startsWith("PIN Required\nEnter pin"));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.prompt_input_edittext)).setText(pin);
        Tablet.dialogButton(R.id.submit_btn);
    }

    @Test
    public void settingsUnlockWithThePinAndSwitchGpsAndDemoMode() {
        Activity admin = Tiles.open(staffMenu(), "ADMIN");
        Activity settings = Tiles.open(admin, "SETTINGS");
        assertEquals(List.of("Device log", "About"), rows(settings));

        enterPin(settings, "1111");
        assertEquals("Invalid PIN", DrawerActionsTest.toast());
        assertEquals(List.of("Device log", "About"), rows(settings));

        enterPin(settings, "5732");
        assertEquals(List.of("Demo mode", "GPS service", "USB card reader", "Command retry count", "Device log", "About"), rows(settings));
        while (shadowOf(app).getNextStartedService() != null) ;
        tapRow(settings, "GPS service");
        Intent gps = shadowOf(app).getNextStartedService();
        assertEquals(ServiceGps.class.getName(), gps.getComponent().getClassName());
        assertEquals("START", gps.getAction());
        assertTrue(new ConfigStore().getGpsEnabled());
        tapRow(settings, "Demo mode");
        assertEquals("Demo Mode Enabled", DrawerActionsTest.toast());
        assertEquals("1", new ConfigStore().getValue("DEMO_MODE"));

        tapRow(settings, "USB card reader");
        assertTrue(shadowOf(app).getNextStartedService().getComponent().getClassName().endsWith(".USBReaderService"));
        assertTrue(new ConfigStore().getUsbNfcReaderEnabled());
        // the list's choice reaches the app once its row was tapped: the user picks 5
        tapRow(settings, "Command retry count");
        ListView choices = (ListView) InspectionStart.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof ListView);
        choices.performItemClick(choices.getChildAt(3), 3, 3);
        Tablet.idle();
        assertEquals(5, (int) new ConfigStore().getCurrentLogLevel());

        tapRow(settings, "Device log");
        Activity logs = Tablet.follow(settings);
        assertEquals(ActivityLogList.class, logs.getClass());
    }

    @Test
    public void adminMenuRefusedToStaffWithoutAdmin() {
        Tablet tablet = new Tablet();
        tablet.register();
        // asmith accepts her two open agreements first; her menus leave ADMIN out
        tablet.signIn("asmith", "5678");
        Tablet.dialogButton(R.id.bDialogCancelOk);
        Tablet.dialogButton(R.id.bDialogCancelOk);
        tablet.screen = Tablet.follow(tablet.screen);
        Activity menu = tablet.pickVehicle("1402");
        assertNull(Tiles.open(menu, "ADMIN"));
        assertEquals("YOU DO NOT HAVE PERMISSION TO ACCESS THIS FEATURE", DrawerActionsTest.toast());
    }

    @Test
    public void inactivityScreenAfterTheTabletTimeout() {
        Tablet tablet = new Tablet();
        tablet.register();
        Activity selector = tablet.signIn("jdoe", "1234");
        Activity menu = tablet.pickVehicle("1402");
        Activity other = Tiles.open(menu, "OTHER");
        // the screens behind the other menu are paused, as the system does
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(selector);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(menu);

        // the portal's TABLETTIMEOUT (15 minutes) without a touch
        ShadowLooper.idleMainLooper(14, TimeUnit.MINUTES);
        assertNull(Tablet.peekNext(other));
        other.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(14, TimeUnit.MINUTES);
        assertNull(Tablet.peekNext(other));
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        Activity timeout = Tablet.follow(other);
        assertEquals(ActivityTimeout.class, timeout.getClass());
        assertTrue(InspectionStart.find(timeout.getWindow().getDecorView(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().endsWith(" TIMED OUT\nDUE TO INACTIVITY")) != null);
        timeout.findViewById(R.id.returnButton).performClick();
        Intent main = shadowOf(timeout).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
}
