package com.mivolix.android.transitcheck.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;
import testsupport.AppTestRunner;
import testsupport.Drawer;
import testsupport.InspectionStart;
import testsupport.Tablet;

/** EMAIL PREVIOUS INSPECTIONS from the drawer: range dialog, address, POST to the portal, its answer shown. */
@RunWith(AppTestRunner.class)
public class EmailInspectionsTest {

    static String toast() {
        return ShadowToast.getLatestToast() == null ? "" : ((TextView) InspectionStart.find(ShadowToast.getLatestToast().getView(),
                v -> v instanceof TextView)).getText().toString();
    }

    /** Drawer row, the range option at `option`, OK, the address, OK. */
    private static void email(Activity screen, int option, String address) {
        Drawer.tap(screen, "INSPECTIONS", "EMAIL PREVIOUS INSPECTIONS");
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.rg_dialog)).getChildAt(option).performClick();
        Tablet.dialogButton(R.id.bDialogCancelOk);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_input_edittext)).setText(address);
        Tablet.dialogButton(R.id.confirm_btn);
    }

    @Test
    public void lastInspectionEmailedAndARefusedAddressReported() throws Exception {
        Tablet tablet = new Tablet();
        tablet.register();
        tablet.signIn("jdoe", "1234");
        Activity menu = tablet.pickVehicle("1402");

        Drawer.tap(menu, "INSPECTIONS", "EMAIL PREVIOUS INSPECTIONS");
        assertTrue(Tablet.dialog(), Tablet.dialog().startsWith("Previous Inspections To Email\nChoose which inspection(s) to email."));
        Tablet.dialogButton(R.id.bDialogCancelOk);
        assertTrue("OK without a choice keeps the dialog", ShadowDialog.getLatestDialog().isShowing());
        Tablet.dialogButton(R.id.bDialogCancel);

        email(menu, 0, "fleet@metro.example");
        Tablet.await("the email request", () -> !PortalServer.posts("email").isEmpty());
        JSONObject sent = PortalServer.posts("email").get(0).json;
        assertEquals("fleet@metro.example 0 201", sent.getString("EMAIL") + " " + sent.getInt("DAYS") + " " + sent.getInt("VEHICLE_ID"));
        Tablet.await("the sent toast", () -> "EMAIL REQUEST SUCCESSFULLY SENT".equals(toast()));

        email(menu, 3, "fleet");
        Tablet.await("the portal's refusal", () -> "EMAIL REQUEST COULD NOT BE SENT".equals(toast()));
        assertEquals(14, PortalServer.posts("email").get(1).json.getInt("DAYS"));
    }
}
