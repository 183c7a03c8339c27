package com.mivolix.android.transitcheck.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.activities.ActivityInit;
import com.mivolix.android.transitcheck.activities.ActivityMain;

import app.database.ConfigStore;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import portal.PortalServer;
import testsupport.AppTestRunner;
import testsupport.Background;
import testsupport.Services;
import testsupport.Tablet;

/** Remote re-initialise (ServiceReInitTablet) from a portal command (14) or the re-init poll (26). */
@RunWith(AppTestRunner.class)
public class ReInitTabletTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Activity firstSync() {
        Activity login = new Tablet().register();
        Tablet.await("the first sync", () -> PortalServer.received("/api/commands/1001").size() == 1
                && AppReve.getInstance2().getAppSession().getRecurringTasks(99).size() == 1
                && AppReve.getInstance2().getAppSession().getImmediateTasksOfTypes(19).isEmpty());
        return login;
    }

    /** The screen the re-init service opens. */
    private Intent reopened() {
        Intent next = shadowOf(app).getNextStartedActivity();
        while (next != null && !ActivityInit.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(app).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void portalCommandWipesAndRegistersWithItsKey() throws Exception {
        Activity login = firstSync();
        File photo = new File(app.getExternalFilesDir(null), "77/photo.jpg");
        assertTrue(photo.getParentFile().mkdirs());
        Files.write(photo.toPath(), new byte[]{1});
        while (shadowOf(app).getNextStartedActivity() != null) ;

        long reinit = PortalServer.queueCommand(14, 7, 7, "MT-4822-TABLET");
        Background.nextRecurringRun();
        Tablet.await("the command acknowledged", () -> GpsJobTest.acked(reinit, 2));
        // ten seconds later the service runs
        Services.next(ServiceReInitTablet.class, null);
        Tablet.idle();
        assertTrue("open screens are closed", login.isFinishing());
        assertFalse(new ConfigStore().getSetupComplete());
        assertFalse(photo.exists() || photo.getParentFile().exists());

        Intent init = reopened();
        assertEquals("MT-4822-TABLET", init.getStringExtra("init_key"));
        Activity screen = Tablet.launch(init);
        Tablet.await("the new registration", () -> Tablet.peekNext(screen) != null);
        assertEquals(ActivityMain.class.getName(), Tablet.peekNext(screen).getComponent().getClassName());
        assertEquals(1, PortalServer.received("/api/init/MT-4822-TABLET").size());
        assertTrue(new ConfigStore().getSetupComplete());
    }

    @Test
    public void reInitPollRules() throws Exception {
        firstSync();
        PortalServer.requestReinit(AppTestRunner.ANDROID_ID);
        // within five minutes of the last registration the portal is not asked
        Background.nextRecurringRun();
        Thread.sleep(1000);
        assertEquals(0, PortalServer.received("/api/reinit/").size());

        new ConfigStore().setLastInit(System.currentTimeMillis() - 6 * 60000L);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        Background.nextRecurringRun();
        Services.next(ServiceReInitTablet.class, null);
        assertFalse(new ConfigStore().getSetupComplete());
        // no forced start: the key waits in the field for the user's tap
        Activity init = Tablet.launch(reopened());
        assertEquals("MT-4821-TABLET", ((EditText) init.findViewById(R.id.etInit)).getText().toString());
        Tablet.idle();
        assertNull(Tablet.peekNext(init));
        assertEquals(1, PortalServer.received("/api/init/").size());
    }
}
