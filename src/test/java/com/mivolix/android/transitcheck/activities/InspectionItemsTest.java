package com.mivolix.android.transitcheck.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.hardware.camera2.CameraManager;
import android.view.View;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.cameras.camera2.Camera2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

import testsupport.AppTestRunner;
import testsupport.Tablet;

/** (helper-13) Job: the PRE-TRIP template run item by item, from the staff menu to the signature screen. */
@RunWith(AppTestRunner.class)
public class InspectionItemsTest {
    @Test
    public void everyItemKindWithValidationPhotoGpsFlashlightAndTimer() throws Exception {
        InspectionRun run = new InspectionRun("PRE-TRIP");
        CameraManager cameras = (CameraManager) run.screen.getSystemService(Context.CAMERA_SERVICE);
        run.screen.findViewById(R.id.iv_flashlight).performClick();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        run.screen.findViewById(R.id.iv_flashlight).performClick();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        run.screen.findViewById(R.id.iv_timer).performClick();
        Tablet.idle();
        assertEquals("0:00", ((TextView) run.screen.findViewById(R.id.toolbar_time)).getText().toString());
        run.gpsFix(47.6062, -122.3321);

        assertEquals("ODOMETER", run.header());
        assertEquals("DO NOT ENTER TENTHS FOR ODOMETER", run.type("48500.5"));
        assertNull(run.type("48500"));
        assertEquals("FUEL LEVEL", run.header());
        run.slide(10);
        assertEquals("TIRE TREAD DEPTH", run.header());
        assertEquals("INVALID DECIMAL INPUT", run.type("abc"));
        run.type("5");                          // 4-6: warning, so a note and then a photo
        assertTrue(Tablet.dialog().contains("ENTER A COMMENT"));
        run.comment("worn inner edge");
        assertTrue(run.answer(Camera2Activity.class.getName(), null));
        assertEquals("SERVICE BRAKES", run.header());
        run.tap("PASS");
        assertEquals("EXTERIOR LIGHTS", run.header());
        run.tap("HEADLIGHTS");
        run.tap("BRAKE LIGHTS");
        run.tap("NEXT");
        assertEquals("FIRE EXTINGUISHER TAG", run.header());
        run.tap("SCAN");
        assertTrue(run.answer("com.google.zxing.client.android.SCAN", "FE-1402-2026"));
        assertEquals("WHEELCHAIR LIFT CYCLES", run.header());
        assertEquals("NUMBER MUST BE WHOLE -- CANNOT CONTAIN DECIMALS", run.type("1.5"));
        run.type("0");
        run.answer(Camera2Activity.class.getName(), null);   // a random photo, one time in three
        assertEquals("BODY CONDITION", run.header());
        run.type("OK");
        assertTrue(run.answer(Camera2Activity.class.getName(), null));
        assertEquals(ActivitySignature.class.getName(), Tablet.peekNext(run.screen).getComponent().getClassName());

        StringBuilder items = new StringBuilder();
        try (Cursor c = AppReve.getInstance2().getBackupDatabase().rawQuery("select item_id, item_value, item_outcome_code,"
                + " item_notes, round(item_latitude, 4), round(item_longitude, 4) from inspection_items order by inspection_order", null)) {
            while (c.moveToNext()) {
                items.append(c.getInt(0)).append(' ').append(c.getString(1)).append(' ').append(c.getInt(2))
                        .append(c.isNull(3) || c.getString(3).isEmpty() ? "" : " " + c.getString(3))
                        .append(' ').append(c.getDouble(4)).append(',').append(c.getDouble(5)).append('\n');
            }
        }
        assertEquals("1 48500 1 47.6062,-122.3321\n2 50 1 47.6062,-122.3321\n3 5 2 worn inner edge 47.6062,-122.3321\n"
                + "4 PASS 1 47.6062,-122.3321\n5 HEADLIGHTS | BRAKE LIGHTS 1 47.6062,-122.3321\n"
                + "6 FE-1402-2026 1 47.6062,-122.3321\n7 0 1 47.6062,-122.3321\n8 OK 1 47.6062,-122.3321\n", items.toString());
        try (Cursor c = AppReve.getInstance2().getBackupDatabase().rawQuery(
                "select observed_odo, observed_fuel_pct, gps_timestamp > 0 from current_inspections", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("48500 50 1", c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2));
        }
        Tablet.await("the photos' media rows", () -> {
            try (Cursor c = AppReve.getInstance2().getBackupDatabase().rawQuery(
                    "select count(*) from images where item_code in (3, 8) and path like '%_compressed.jpg'", null)) {
                return c.moveToFirst() && c.getInt(0) == 2;
            }
        });
    }
}
