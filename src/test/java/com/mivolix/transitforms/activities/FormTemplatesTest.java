package com.mivolix.transitforms.activities;

import static com.mivolix.transitforms.activities.FormScreens.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.ViewGroup;

import com.mivolix.android.safefleet.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import portal.PortalServer;
import testsupport.AppTestRunner;
import testsupport.Drawer;
import testsupport.Tablet;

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

    @Test
    public void anItemWithNoFieldKeepsTheNextItemsAboveThePictures() throws Exception {
        Tablet tablet = new Tablet();
        Activity main = tablet.register();
        // a NUMBER item (type 2), which the form screen shows no field for, put before DESCRIPTION
        JSONObject incident = new JSONObject(PortalServer.data().getJSONArray("FORM_TEMPLATES").getJSONObject(1).toString());
        JSONArray items = incident.getJSONArray("SECTIONS").getJSONObject(0).getJSONArray("MODULES").getJSONObject(0).getJSONArray("ITEMS");
        for (int i = items.length(); i > 1; i--) {
            items.put(i, items.get(i - 1));
        }
        items.put(1, new JSONObject("{\"ITEM_ID\": 5, \"ITEM_TYPE_CODE\": 2, \"ITEM_LABEL\": \"PASSENGERS\", \"ITEM_OPTIONS\": []}"));
        PortalServer.put("FORM_TEMPLATES", incident);
        Drawer.tap(main, "TOOLS", "SYNC DATA");
        Tablet.await("the changed template", () -> one("select form_json from form_templates where template_id = 602").contains("PASSENGERS"));
        tablet.signIn("jdoe", "1234");
        Activity form = openRow(tapTile(tapTile(tablet.pickVehicle("1402"), "FORMS"), "START NEW FORM"), "INCIDENT REPORT");
        ViewGroup area = form.findViewById(R.id.areaLayout);
        assertEquals(R.id.pictureArea, area.getChildAt(area.getChildCount() - 2).getId());
    }
}
