package com.mivolix.android.transitcheck.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.mivolix.android.safefleet.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import portal.PortalServer;
import testsupport.AppTestRunner;
import testsupport.InspectionStart;
import testsupport.Tablet;
import testsupport.Tiles;

/** (helper-13) Job: repair-only inspection (repairs tab, post-repair screen) and the SFQA template's extra screen. */
@RunWith(AppTestRunner.class)
public class RepairInspectionTest {
    /** Taps the choice showing `text` inside `area`. */
    static void tap(View area, String text) {
        InspectionStart.find(area, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())).performClick();
        Tablet.idle();
    }

    /** The screen the inspection opened for an item fills in, continues; its answer goes back to the inspection. */
    static void answer(Activity inspection, Class<?> screen, int continueButton, String... fields) {
        Intent started = Tablet.peekNext(inspection);
        Activity extra = Tablet.follow(inspection);
        assertEquals(screen, extra.getClass());
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i].isEmpty()) {
                tap(extra.getWindow().getDecorView(), fields[i + 1]);
            } else {
                ((EditText) extra.findViewById(extra.getResources().getIdentifier(fields[i], "id", extra.getPackageName()))).setText(fields[i + 1]);
            }
        }
        extra.findViewById(continueButton).performClick();
        assertTrue(extra.isFinishing());
        shadowOf(inspection).receiveResult(started, shadowOf(extra).getResultCode(), shadowOf(extra).getResultIntent());
        Tablet.idle();
    }

    /** jdoe on bus 1402 presses START INSPECTION, the tab, then the REPAIR type (template 303, SFQA REPAIR CHECK). */
    static void start(InspectionRun run, int tab, int list) {
        run.signIn();
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.mivolix.android.safefleet.androidx-startup");
        Activity templates = Tiles.open(run.tablet.screen, "START INSPECTION");
        ((TabLayout) templates.findViewById(R.id.tab_layout)).getTabAt(tab).view.performClick();
        Tablet.idle();
        tap(templates.findViewById(list), "REPAIR");
        run.screen = (ActivityInspection) Tablet.follow(templates);
    }

    @Test
    public void repairOnlyInspectionThroughThePostRepairScreenToThePortal() throws Exception {
        InspectionRun run = new InspectionRun();
        // the portal holds a failed SFQA check of bus 1402 whose brakes wait for repair
        JSONObject portal = PortalServer.data();
        portal.getJSONArray("HISTORY").put(new JSONObject().put("INSPECTION_ID", 9004).put("VEHICLE_ID", 201).put("STAFF_ID", 104)
                .put("INSPECTION_TEMPLATE_ID", 303).put("DAYS_AGO", 2).put("RESULT_CODE", 3).put("ITEMS", new JSONArray()
                        .put(new JSONObject().put("ITEM_ID", 4).put("ITEM_OBSERVED_VALUE", "NOT REPAIRED").put("ITEM_OUTCOME_CODE", 3))));
        portal.getJSONArray("MAINTENANCE").put(new JSONObject().put("INSPECTION_MAINT_REQUEST_ID", 7004).put("INSPECTION_ID", 9004)
                .put("ITEM_ID", 4).put("STATE", "QUEUED"));
        start(run, 1, R.id.ll_fragment_repair_only_templates);
        assertEquals("SERVICE BRAKES", run.header());

        run.tap("REPAIRED");
        answer(run.screen, ActivityPostRepair.class, R.id.btn_post_repair_continue, "", "REPLACEMENT", "", "FULL WARRANTY",
                "et_rmaNumber", "RMA-55", "et_note", "rear pads replaced");
        Activity landing = InspectionUploadTest.sign(run.screen);
        assertEquals(ActivityLanding.class, landing.getClass());

        Tablet.await("the repair at the portal", () -> !PortalServer.posts("signature").isEmpty());
        JSONObject sent = PortalServer.posts("inspection").get(0).json;
        assertEquals("1 303", sent.getInt("POSTREPAIR") + " " + sent.getString("INSPECTION_TEMPLATE_ID"));
        JSONObject item = sent.getJSONArray("INSPECTION_ITEMS").getJSONObject(0);
        assertEquals(1, sent.getJSONArray("INSPECTION_ITEMS").length());
        assertEquals("4 REPAIRED REPAIR TYPE: REPLACEMENT - WARRANTY STATUS: FULL WARRANTY - \nRMA NUMBER: RMA-55 - \nNOTE: rear pads replaced",
                item.getInt("ITEM_ID") + " " + item.getString("ITEM_OBSERVED_VALUE") + " " + item.getString("ITEM_NOTES"));
        JSONObject repair = item.getJSONObject("ITEM_OPTIONAL_DATA");
        assertEquals("REPLACEMENT FULL WARRANTY RMA-55", repair.getString("REPAIR_TYPE") + " " + repair.getString("WARRANTY_STATUS") + " " + repair.getString("RMA_NUMBER"));
    }

    @Test
    public void sfqaTemplateItemTakesTheExtraScreen() throws Exception {
        InspectionRun run = new InspectionRun();
        start(run, 0, R.id.ll_fragment_all_templates);
        run.tap("REPAIRED");
        answer(run.screen, ActivitySFQAExtra.class, R.id.btn_insp_continue, "", "YES",
                "et_serialNumber", " BRK-7781 ", "et_note", "caliper swapped");
        assertEquals(ActivitySignature.class.getName(), Tablet.peekNext(run.screen).getComponent().getClassName());
        assertEquals("{\"REQUIRE_REPLACEMENT\":\"YES\",\"SERIAL_NUMBER\":\"BRK-7781\"} caliper swapped",
                InspectionUploadTest.query("select item_extra || ' ' || item_notes from inspection_items where item_id = 4"));
    }
}
