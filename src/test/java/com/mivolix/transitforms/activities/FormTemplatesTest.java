package com.mivolix.transitforms.activities;

import static com.mivolix.transitforms.activities.FormScreens.*;
import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

import portal.PortalServer;
import testsupport.AppTestRunner;

/** The portal's form templates reach the tablet when it registers and are offered as new forms. */
@RunWith(AppTestRunner.class)
public class FormTemplatesTest {
    @Test
    public void portalTemplatesAreStoredAndListed() throws Exception {
        Activity newForms = tapTile(formsMenu(), "START NEW FORM");
        assertEquals("one list call, then each template", 1, PortalServer.received("/api/forms/templates/").size() / 2);
        assertTrue(one("select form_json from form_templates where template_id = 601").contains("\"SECTION_NAME\":\"PARKING\""));
        assertTrue(texts(newForms).containsAll(java.util.Arrays.asList("DAILY YARD CHECK", "INCIDENT REPORT")));
    }
}
