package com.mivolix.android.transitcheck.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.StaffAgreementInfo;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;

import portal.PortalServer;
import testsupport.AppTestRunner;
import testsupport.Tablet;

/** Staff sign in with user name and password, accepting the agreements still open. */
@RunWith(AppTestRunner.class)
public class SignInTest {
    @Test
    public void signsInAfterAcceptingOpenAgreements() throws Exception {
        Tablet tablet = new Tablet();
        tablet.register();
        assertEquals(ActivityMain.class, tablet.signIn("asmith", "Fleet#2024").getClass());
        assertTrue(Tablet.dialog(), Tablet.dialog().startsWith("End User License Agreement\n"));
        Tablet.dialogButton(R.id.bDialogCancelOk);
        assertTrue(Tablet.dialog(), Tablet.dialog().startsWith("Privacy Policy\n"));
        Tablet.dialogButton(R.id.bDialogCancelOk);

        assertEquals(ActivityVehicleSelector.class, Tablet.follow(tablet.screen).getClass());
        Tablet.await("the acknowledgements at the portal", () -> !PortalServer.posts("agreements").isEmpty());
        JSONArray acks = PortalServer.posts("agreements").get(0).json.optJSONArray("AGREEMENTS");
        assertEquals(2, acks.length());
        assertEquals(1, acks.getJSONObject(0).optInt("ACK_FLG"));
        PortalRepliesTest.awaitAgreementUploads();
        assertNull(StaffAgreementInfo.getStaffAgreementsToSend(AppReve.getInstance2().getDatabase(), 102));
    }
}
