package app.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.services.ServiceGps;
import com.mivolix.android.transitcheck.services.ServiceReInitTablet;

import app.database.ConfigStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;
import testsupport.AppTestRunner;
import testsupport.Background;
import testsupport.Drawer;
import testsupport.InspectionStart;
import testsupport.Tablet;

/** The drawer's rows on the staff menu and the inspection's tool drawer, each to its result. */
@RunWith(AppTestRunner.class)
public class DrawerActionsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The latest toast's text, plain or ToastHelper's own view. */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast.getView() != null ? ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString()
                : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void drawerRowsReachTheirResults() throws Exception {
        Tablet tablet = new Tablet();
        tablet.register();
        Tablet.await("the first command fetch", () -> PortalServer.received("/api/commands/").size() == 1
                && AppReve.getInstance2().getAppSession().getRecurringTasks(99).size() == 1);
        // the portal turns the tablet's GPS on now (noun 2, verb 6, at a time): the drawer then offers GPS and DEMO
        PortalServer.queueCommand(2, 6, 7, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        Background.nextRecurringRun();
        Tablet.await("GPS enabled by the portal", () -> new ConfigStore().getGpsEnabled());
        File manual = new File(app.getExternalFilesDir(null), "manual.pdf");
        Tablet.await("the manual downloaded at registration", manual::exists);
        tablet.signIn("jdoe", "1234");
        Activity menu = tablet.pickVehicle("1402");
        while (shadowOf(app).getNextStartedService() != null) ;

        Drawer.tap(menu, "TOOLS", "DEVICE STATUS");
        assertTrue(Tablet.dialog(), Tablet.dialog().startsWith("DEVICE STATUS\n") && Tablet.dialog().contains("METRO TRANSIT"));

        Drawer.tap(menu, "INSPECTIONS", "DISPLAY LATEST INSPECTION");
        assertEquals("NO PREVIOUS INSPECTION FOUND ON THIS DEVICE", toast());

        Drawer.tap(menu, "HELP", null);
        Intent pdf = Tablet.peekNext(menu);
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        assertEquals("content://com.mivolix.android.safefleet.provider/", pdf.getData().toString().replaceAll("[^/]*$", "").replaceAll("(provider/).*", "$1"));
        shadowOf(menu).getNextStartedActivity();

        int versionChecks = PortalServer.received("/api/version-numbers").size();
        Drawer.tap(menu, "TOOLS", "SYNC DATA");
        assertEquals("REQUESTING UPDATE", toast());
        Tablet.await("the version check", () -> PortalServer.received("/api/version-numbers").size() > versionChecks);

        Drawer.tap(menu, "GPS", "STOP GPS");
        Intent gps = shadowOf(app).getNextStartedService();
        assertEquals(ServiceGps.class.getName(), gps.getComponent().getClassName());
        assertEquals("STOP", gps.getAction());
        assertFalse(new ConfigStore().getGpsEnabled());
        Drawer.tap(menu, "GPS", "START GPS");
        assertEquals("START", shadowOf(app).getNextStartedService().getAction());
        assertTrue(new ConfigStore().getGpsEnabled());
        assertFalse(AppReve.getInstance2().getAppSession().getRecurringTasksOfType(21).isEmpty());

        Drawer.tap(menu, "DEMO", "START DEMO MODE");
        assertEquals("Demo Mode Enabled", toast());
        assertEquals("1", new ConfigStore().getValue("DEMO_MODE"));
        assertEquals(1, AppReve.getInstance2().getAppSession().getRecurringTasksOfType(37).size());
        int checks = PortalServer.received("/api/version-numbers").size();
        Tablet.await("demo mode's version check every 5 s", () -> PortalServer.received("/api/version-numbers").size() > checks + 1);
        Drawer.tap(menu, "DEMO", "STOP DEMO MODE");
        assertEquals("Demo Mode Disabled", toast());
        assertEquals("0", new ConfigStore().getValue("DEMO_MODE"));
        assertTrue(AppReve.getInstance2().getAppSession().getRecurringTasksOfType(37).isEmpty());

        Drawer.tap(menu, "TOOLS", "INIT DEVICE");
        Tablet.dialogButton(R.id.cancel_btn);
        assertNull(shadowOf(app).getNextStartedService());
        Drawer.tap(menu, "TOOLS", "INIT DEVICE");
        assertTrue(Tablet.dialog().contains("Are you sure you want to re-initialize this device?"));
        Tablet.dialogButton(R.id.confirm_btn);
        assertEquals(ServiceReInitTablet.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // the inspection's own drawer: its tools reach the inspection screen (MessageForwarder)
        Activity inspection = InspectionStart.begin(tablet, "POST-TRIP");
        Drawer.tap(inspection, "ADD COMMENT", null);
        assertTrue(Tablet.dialog(), Tablet.dialog().startsWith("ENTER A COMMENT\n"));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_input_edittext)).setText("MIRROR LOOSE");
        Tablet.dialogButton(R.id.confirm_btn);
        // the POST-TRIP answered and signed: DISPLAY LATEST INSPECTION opens its report
        Activity landing = InspectionStart.passAndSignPostTrip(inspection);
        long id = landing.getIntent().getLongExtra("INSPECTION", -1);
        Tablet.await("the inspection at the portal", () -> !PortalServer.posts("inspection").isEmpty());
        assertEquals("MIRROR LOOSE", PortalServer.posts("inspection").get(0).json.getJSONArray("INSPECTION_ITEMS").getJSONObject(0).getString("ITEM_NOTES"));
        Drawer.tap(menu, "INSPECTIONS", "DISPLAY LATEST INSPECTION");
        Intent report = Tablet.peekNext(landing);
        assertEquals(id, report.getIntExtra("INSPECTION_ID", -1));
        Activity shown = Tablet.follow(landing);
        assertTrue(InspectionStart.find(shown.getWindow().getDecorView(), v -> v instanceof TextView
                && "POST-TRIP".contentEquals(((TextView) v).getText())) != null);
    }
}
