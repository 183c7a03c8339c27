package com.mivolix.transitforms.activities;

import static com.mivolix.transitforms.activities.FormScreens.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.mivolix.android.safefleet.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import portal.PortalServer;
import testsupport.AppTestRunner;
import testsupport.Tablet;

/** A finalized form goes to the portal as JSON, then its pictures, then its signature; unanswered, it stays queued. */
@RunWith(AppTestRunner.class)
public class UploadFormTest {
    @Test
    public void formUploadsInStagesAndStaysQueuedWithoutAReply() throws Exception {
        Activity menu = formsMenu();
        PortalServer.stop();
        incidentReport(menu);
        tasksDone();
        assertEquals("0", one("select is_form_posted from post_form"));
        PortalServer.start();

        tap(tapTile(menu, "FORMS TOOLS"), R.id.button_send_post_forms);
        Tablet.await("the signature upload", () -> "1".equals(one("select is_signature_posted from post_form")));
        assertEquals("1|1", one("select is_form_posted || '|' || is_pictures_posted from post_form"));
        JSONObject stored = PortalServer.data().getJSONArray("FORMS").getJSONObject(0);
        assertEquals(one("select form_portal_id from post_form"), String.valueOf(stored.getLong("FORM_ID")));
        assertEquals("INCIDENT REPORT's template", 602, stored.getJSONObject("FORM").getInt("TEMPLATE_ID"));
        assertEquals("photo and REPORTED BY pad", 2, stored.getJSONArray("PICTURES").length());
        assertTrue(stored.getBoolean("SIGNED"));
        assertEquals(1, PortalServer.posts("form").size());
    }
}
