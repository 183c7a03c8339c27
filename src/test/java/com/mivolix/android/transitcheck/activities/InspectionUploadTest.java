package com.mivolix.android.transitcheck.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;

import app.scheduler.TaskScheduler;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import portal.PortalServer;
import testsupport.AppTestRunner;
import testsupport.Background;
import testsupport.InspectionStart;
import testsupport.Tablet;

/** (helper-13) Job: the inspector signs, the landing screen stores the offline report and the upload chain posts it all. */
@RunWith(AppTestRunner.class)
public class InspectionUploadTest {
    /** Draws on the signature pad, certifies; the landing screen it opens. */
    static Activity sign(Activity inspection) {
        Activity signature = Tablet.follow(inspection);
        View pad = ((ViewGroup) signature.findViewById(R.id.rl_signature)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 90, 20, 0));
        signature.findViewById(R.id.bCertify).performClick();
        Tablet.idle();
        return Tablet.follow(signature);
    }

    static String query(String sql) {
        try (Cursor c = AppReve.getInstance2().getBackupDatabase().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void signedInspectionReachesThePortal() throws Exception {
        InspectionRun run = new InspectionRun("PRE-TRIP");
        run.gpsFix(47.6062, -122.3321);
        Tablet.await("the inspection-started notice", () -> !PortalServer.posts("inspection-started").isEmpty());
        JSONObject started = PortalServer.posts("inspection-started").get(0).json;
        assertEquals("101 201 301 47.6062", started.getInt("STAFF_ID") + " " + started.getString("VEHICLE_ID") + " "
                + started.getString("INSPECTION_TEMPLATE_ID") + " " + started.getDouble("GPS_LATITUDE"));
        // the tablet has been on a while: TaskMaster's last run (every 300 s) and its delayed cleanup (4) and photo check (10) are behind it
        TaskScheduler tasks = AppReve.getInstance2().getAppSession();
        Tablet.await("TaskMaster's last run 25 s behind", () -> tasks.getImmediateTasksOfTypes(4, 10).isEmpty() && tasks.getRecurringTasksOfType(99)
                .stream().anyMatch(t -> ((Delayed) t.getFuture()).getDelay(TimeUnit.SECONDS) < 275));
        run.passPreTrip();
        // the inspector signs once the photo is saved (compressed copy and its media row, on the screen's background thread)
        Tablet.await("the body photo's media row", () -> "1".equals(query("select count(*) from images where item_code = 8")));

        Activity landing = sign(run.screen);
        assertEquals(ActivityLanding.class, landing.getClass());
        assertEquals("INSPECTION PASSED\nDRIVE SAFELY!", ((TextView) landing.findViewById(R.id.tvDoneMsg)).getText().toString());
        long id = landing.getIntent().getLongExtra("INSPECTION", -1);
        assertTrue(query("select offline_report from insp_history_offline where offline_inspection_id = " + id).contains("\"INSPECTION_RESULT\":\"PASS\""));

        // the body photo (item 8 at location 30), and the lift's random photo if it was asked for
        Tablet.await("the body photo at the portal", () -> PortalServer.posts("media").stream().anyMatch(m -> m.path.contains("/30/8/")));
        JSONObject sent = PortalServer.posts("inspection").get(0).json;
        assertEquals("101 201 301 48500 8", sent.getInt("STAFF_ID") + " " + sent.getString("VEHICLE_ID") + " "
                + sent.getString("INSPECTION_TEMPLATE_ID") + " " + sent.getString("INSPECTION_ODO") + " " + sent.getJSONArray("INSPECTION_ITEMS").length());
        String portalId = query("select inspection_id from current_inspections where _id = " + id);
        assertEquals("/api/inspections/" + portalId + "/signature", PortalServer.posts("signature").get(0).path);
        assertTrue(PortalServer.posts("media").stream().allMatch(m -> m.path.startsWith("/api/media/" + portalId + "/")));
        assertEquals("3", query("select insp_state from current_inspections where _id = " + id));
        Tablet.await("the photo's media id", () -> !"0".equals(query("select count(*) from images where media_id > 0 and inspection_id = " + portalId)));
    }

    @Test
    public void refusedUploadStaysQueuedAndGoesOnTheNextRun() throws Exception {
        InspectionRun run = new InspectionRun("POST-TRIP");
        JSONObject template = new JSONObject(PortalServer.data().getJSONArray("TEMPLATES").getJSONObject(1).toString());
        assertEquals(302, template.getInt("INSPECTION_TEMPLATE_ID"));
        PortalServer.remove("TEMPLATES", 302);
        InspectionStart.find(run.screen.findViewById(R.id.activity_content), v -> v instanceof RadioButton
                && "YES".contentEquals(((RadioButton) v).getText())).performClick();
        Tablet.idle();
        EditText odometer = run.screen.findViewById(R.id.etValue);
        odometer.setText("48500");
        odometer.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Tablet.idle();
        long id = sign(run.screen).getIntent().getLongExtra("INSPECTION", -1);

        Tablet.await("the refused upload", () -> PortalServer.posts("inspection").size() == 1);
        Tablet.await("the inspection back in the queue", () -> "1".equals(query("select insp_state from current_inspections where _id = " + id)));
        assertTrue(PortalServer.posts("signature").isEmpty());

        PortalServer.put("TEMPLATES", template);
        Background.nextRecurringRun();
        Tablet.await("the signature", () -> PortalServer.posts("signature").size() == 1);
        assertEquals(2, PortalServer.posts("inspection").size());
        Tablet.await("the inspection complete", () -> "3".equals(query("select insp_state from current_inspections where _id = " + id)));
    }
}
