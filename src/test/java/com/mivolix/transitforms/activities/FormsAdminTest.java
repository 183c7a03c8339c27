package com.mivolix.transitforms.activities;

import static com.mivolix.transitforms.activities.FormScreens.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.mivolix.android.safefleet.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;
import testsupport.AppTestRunner;

/** FORMS TOOLS deletes drafts, completed and queued forms, rebuilds the templates from the portal, clears them. */
@RunWith(AppTestRunner.class)
public class FormsAdminTest {
    @Test
    public void toolsDeleteFormsRebuildAndClearTemplates() throws Exception {
        Activity menu = formsMenu();
        PortalServer.stop();
        incidentReport(menu);
        ActivityForm draft = (ActivityForm) openRow(tapTile(menu, "START NEW FORM"), "DAILY YARD CHECK");
        draft.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        tasksDone();
        PortalServer.start();
        assertEquals("1|1|1", one("select (select count(*) from form_edit) || '|' || (select count(*) from form_completed)"
                + " || '|' || (select count(*) from post_form)"));

        Activity tools = tapTile(menu, "FORMS TOOLS");
        tap(tools, R.id.button_delete_in_progress_forms);
        assertEquals("ALL IN PROGRESS FORMS DELETED", ShadowToast.getTextOfLatestToast());
        tap(tools, R.id.button_delete_completed_forms);
        tap(tools, R.id.button_delete_post_forms);
        assertEquals("0|0|0|0", one("select (select count(*) from form_edit) || '|' || (select count(*) from form_completed)"
                + " || '|' || (select count(*) from post_form) || '|' || (select count(*) from post_pictures)"));
        tap(tools, R.id.button_send_post_forms);
        assertEquals("NO FORMS TO SEND", ShadowToast.getTextOfLatestToast());

        JSONObject renamed = PortalServer.data().getJSONArray("FORM_TEMPLATES").getJSONObject(1);
        PortalServer.put("FORM_TEMPLATES", new JSONObject(renamed.toString()).put("TEMPLATE_NAME", "INCIDENT REPORT 2027"));
        tap(tools, R.id.button_rebuild_views);
        tasksDone();
        testsupport.Tablet.idle();
        assertTrue("progress was shown", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(tools.getString(R.string.simpleUpdateComplete), ShadowToast.getTextOfLatestToast());
        assertEquals("INCIDENT REPORT 2027", one("select form_name from form_templates where template_id = 602"));

        tap(tools, R.id.button_open_settings);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count("form_templates"));
    }
}
