package com.mivolix.android.transitcheck.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.mivolix.android.safefleet.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import portal.PortalServer;
import testsupport.AppTestRunner;
import testsupport.Tablet;
import testsupport.Tiles;

/** (helper-13) Job: the refuelling log, from the staff menu's OTHER tile to the portal. */
@RunWith(AppTestRunner.class)
public class RefuelLogTest {
    @Test
    public void refuelingLogFromTheOtherMenuReachesThePortal() throws Exception {
        InspectionRun run = new InspectionRun();
        run.signIn();
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.mivolix.android.safefleet.androidx-startup");
        Activity other = Tiles.open(run.tablet.screen, "OTHER");
        Tablet.layOut(other);
        assertTrue("the only tile shares its row with the filler", Tiles.tile(other, "REFUELING LOG").getWidth() > 0);
        Activity templates = Tiles.open(other, "REFUELING LOG");
        // only the fuel-log templates, no repairs tab
        assertEquals(View.GONE, templates.findViewById(R.id.tab_layout).getVisibility());
        RepairInspectionTest.tap(templates.findViewById(R.id.ll_fragment_all_templates), "REFUELING LOG");
        run.screen = (ActivityInspection) Tablet.follow(templates);
        Tablet.layOut(run.screen);
        assertTrue("the item's question has room beside the logo", run.screen.findViewById(R.id.tvTestHeader).getWidth() > 0);

        assertEquals("GALLONS PUMPED", run.header());
        assertNull(run.type("42.5"));
        assertEquals("FUEL LEVEL AFTER", run.header());
        run.slide(9);
        Activity landing = InspectionUploadTest.sign(run.screen);
        assertEquals(ActivityLanding.class, landing.getClass());

        Tablet.await("the log at the portal", () -> !PortalServer.posts("signature").isEmpty());
        JSONObject sent = PortalServer.posts("inspection").get(0).json;
        JSONArray items = sent.getJSONArray("INSPECTION_ITEMS");
        assertEquals("304 4 21=42.5 22=90", sent.getString("INSPECTION_TEMPLATE_ID") + " " + sent.getString("INSPECTION_TYPE_CODE") + " "
                + items.getJSONObject(0).getInt("ITEM_ID") + "=" + items.getJSONObject(0).getString("ITEM_OBSERVED_VALUE") + " "
                + items.getJSONObject(1).getInt("ITEM_ID") + "=" + items.getJSONObject(1).getString("ITEM_OBSERVED_VALUE"));
    }
}
