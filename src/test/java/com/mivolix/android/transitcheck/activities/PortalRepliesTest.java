package com.mivolix.android.transitcheck.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.StaffAgreementInfo;
import com.mivolix.android.transitcheck.tasks.StaffAgreementsUpdateThread;

import app.database.ConfigStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;
import testsupport.AppTestRunner;
import testsupport.Tablet;

/** What the first screens do with the portal's refusals and with what the user gets wrong. */
@RunWith(AppTestRunner.class)
public class PortalRepliesTest {
    @Test
    public void wrongInitKeyShowsThePortalsErrorAndTheFormAgain() {
        PortalServer.start();
        PortalServer.reset();
        Activity main = Tablet.launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        Activity init = Tablet.follow(main);
        ((EditText) init.findViewById(R.id.etInit)).setText("MT-0000-TABLET");
        init.findViewById(R.id.bStart).performClick();

        Tablet.await("the init form back", () -> init.findViewById(R.id.etInit).getVisibility() == View.VISIBLE);
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals("INIT CALL FAILED: INIT KEY NOT FOUND: MT-0000-TABLET", toast.getText().toString());
        assertFalse(new ConfigStore().getSetupComplete());
        assertTrue(PortalServer.posts("device").isEmpty());
        assertEquals(null, Tablet.peekNext(init));
    }

    @Test
    public void signInRefusesWrongPinEmptyFieldsInactiveStaffAndUnknownVehicle() {
        Tablet tablet = new Tablet();
        Activity main = tablet.register();
        assertEquals(main, tablet.signIn("jdoe", "9999"));
        assertEquals("Data Correction Required\nUser and/or Pin were entered incorrectly. If the issue continues, "
                + "contact your supervisor.\n", Tablet.dialog());
        Tablet.dialogButton(R.id.single_confirm_btn);

        tablet.signIn("", "1234");
        assertEquals("User ID cannot be empty", ((EditText) main.findViewById(R.id.etUser)).getError().toString());
        tablet.signIn("jdoe", "");
        assertEquals("PIN/Password cannot be empty", ((EditText) main.findViewById(R.id.etPass)).getError().toString());

        assertEquals(main, tablet.signIn("bwhite", "1111"));
        assertEquals("Staff Status\nYour status is inactive.\n\nPlease see your supervisor.\n", Tablet.dialog());
        Tablet.dialogButton(R.id.single_confirm_btn);
        assertEquals(null, Tablet.peekNext(main));

        Activity selector = tablet.signIn("jdoe", "1234");
        assertEquals(selector, tablet.pickVehicle("9999"));
        assertEquals("INVALID ASSET ID\nInvalid asset ID provided. Check asset ID and try again.\n", Tablet.dialog());
    }

    @Test
    public void acknowledgementThePortalRefusesStaysQueued() throws Exception {
        Tablet tablet = new Tablet();
        tablet.register();
        PortalServer.remove("STAFF", 102);
        tablet.signIn("asmith", "5678");
        Tablet.dialogButton(R.id.bDialogCancelOk);
        Tablet.dialogButton(R.id.bDialogCancelOk);

        assertEquals(ActivityVehicleSelector.class, Tablet.follow(tablet.screen).getClass());
        Tablet.await("the upload", () -> !PortalServer.posts("agreements").isEmpty());
        awaitAgreementUploads();
        assertEquals(2, StaffAgreementInfo.getStaffAgreementsToSend(AppReve.getInstance2().getDatabase(), 102).length);
    }

    static void awaitAgreementUploads() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof StaffAgreementsUpdateThread) {
                thread.join(10000);
            }
        }
    }
}
