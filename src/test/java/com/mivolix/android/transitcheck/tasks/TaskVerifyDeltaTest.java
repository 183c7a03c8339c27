package com.mivolix.android.transitcheck.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.InspectionTypeDao;
import com.mivolix.android.transitcheck.inspection.TemplateImage;
import com.mivolix.android.transitcheck.services.TaskFactory;
import com.mivolix.core.db.room.DeltaRequest;

import app.core.TransitCheckApplication;
import app.scheduler.TaskScheduler;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;
import testsupport.AppTestRunner;
import testsupport.Background;
import testsupport.Drawer;
import testsupport.Tablet;

/** The portal's changes reach the tablet through the delta (23), the version checks (37, 17) and the image delta (33). */
@RunWith(AppTestRunner.class)
public class TaskVerifyDeltaTest {

    private static String one(String sql, String... args) {
        return one(AppReve.getInstance2().getBackupDatabase(), sql, args);
    }

    private static String one(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static List<DeltaRequest> failedDeltas() {
        return Background.offMain(() -> TransitCheckApplication.getInstance().getAppDatabase().getFailedDeltaDao().getAll());
    }

    private static JSONObject portal(String collection, int index) throws Exception {
        return new JSONObject(PortalServer.data().getJSONArray(collection).getJSONObject(index).toString());
    }

    private static Activity registered() {
        Activity main = new Tablet().register();
        Tablet.await("the first sync", () -> TaskMasterTest.processed(5) && TaskMasterTest.processed(7)
                && TemplateImage.getRowCount() == 4);
        return main;
    }

    @Test
    public void syncDataAppliesThePortalsChanges() throws Exception {
        Activity main = registered();
        PortalServer.put("STAFF", portal("STAFF", 0).put("FIRST_NAME", "Johnny"));
        PortalServer.remove("VEHICLES", 203);
        PortalServer.put("IMAGES", new JSONObject().put("IMAGE_ID", 505).put("IMAGE_FILENAME", "tpl_505_mirror.png").put("COLOR", "#FF0000"));
        PortalServer.put("FORM_TEMPLATES", portal("FORM_TEMPLATES", 0).put("TEMPLATE_NAME", "DAILY YARD CHECK V2"));
        // a change the delta misses: only the version check (37) sees it
        PortalServer.data().getJSONArray("STAFF").getJSONObject(1).put("LAST_NAME", "Smith-Jones").put("RECORD_VERSION_NUM", 5);

        Drawer.tap(main, "TOOLS", "SYNC DATA");
        assertEquals("REQUESTING UPDATE", ShadowToast.getTextOfLatestToast());
        Tablet.await("the delta", () -> "Smith-Jones".equals(one("select last_name from staff where staff_id=102"))
                && one("select path from template_images where image_id=505") != null
                && "DAILY YARD CHECK V2".equals(one(AppReve.getInstance2().getReadableDatabase(), "select form_name from form_templates where template_id=601")));
        assertEquals("Johnny", one("select first_name from staff where staff_id=101"));
        assertNull(one("select vehicle_id from vehicles where vehicle_id=203"));
        assertEquals("201", one("select vehicle_id from vehicles where vehicle_id=201"));
        assertTrue(new File(TemplateImage.getByImageId(505L).getPath()).length() > 0);
        Tablet.await("the failed-delta list emptied", () -> failedDeltas().isEmpty());
    }

    @Test
    public void failedDeltaIsKeptThenRetried() throws Exception {
        Activity main = registered();
        // vehicle 204 carries 201's VIN: the tablet's unique index refuses it
        JSONObject clash = portal("VEHICLES", 0).put("VEHICLE_ID", 204).put("VEH_ASSET_NUMBER", "4404");
        PortalServer.put("VEHICLES", clash);
        Drawer.tap(main, "TOOLS", "SYNC DATA");
        Tablet.await("the failed delta", () -> failedDeltas().size() == 1);
        DeltaRequest failed = failedDeltas().get(0);
        assertEquals(0, failed.type);
        assertEquals(204, failed.vehicleId);
        assertNull(one("select vehicle_id from vehicles where vehicle_id=204"));

        // fixed at the portal: the next sync retries it and clears the record
        PortalServer.put("VEHICLES", clash.put("VEH_VIN", "1FDXE45P36HA99999"));
        Drawer.tap(main, "TOOLS", "SYNC DATA");
        Tablet.await("the retry", () -> "4404".equals(one("select veh_asset_number from vehicles where vehicle_id=204")));
        Tablet.await("the record cleared", () -> failedDeltas().isEmpty());
    }

    @Test
    public void recurringRunChecksImagesAndTableVersions() throws Exception {
        registered();
        File image = new File(TemplateImage.getByImageId(502L).getPath());
        long before = image.length();
        // changed at the portal without a delta entry: only the image delta and the versions list show them
        PortalServer.data().getJSONArray("IMAGES").getJSONObject(1).put("WIDTH", 320).put("HEIGHT", 240);
        JSONArray types = PortalServer.data().getJSONObject("LOOKUPS").getJSONArray("mde_inspection_types");
        types.put(new JSONObject().put("INSPECTION_TYPE_CODE", 5).put("INSPECTION_TYPE_ABBR", "SFQA")
                .put("INSPECTION_TYPE_NAME", "SAFETY QA").put("RECORD_VERSION_NUM", 1));

        Background.nextRecurringRun();
        Tablet.await("the image re-downloaded", () -> PortalServer.received("/api/image/502").size() == 2
                && TemplateImage.getByImageId(502L) != null && new File(TemplateImage.getByImageId(502L).getPath()).length() != before);

        // the table check (17) waits 45 s after the run: it is run now
        TaskScheduler scheduler = AppReve.getInstance2().getAppSession();
        List<TaskScheduler.ScheduledTask> verify = scheduler.getImmediateTasksOfTypes(17);
        assertEquals(1, verify.size());
        scheduler.cancelTasks(verify);
        Thread check = new Thread(verify.get(0).getTask());
        check.start();
        check.join();
        Tablet.await("the inspection types reloaded", () -> InspectionTypeDao.getRowCount() == 5);
    }

    @Test
    public void vehicleCountThatDiffersReloadsTheVehicles() throws Exception {
        registered();
        // a bus added with no delta entry: only the delta's vehicle count shows it
        PortalServer.data().getJSONArray("VEHICLES").put(portal("VEHICLES", 0).put("VEHICLE_ID", 205)
                .put("VEH_ASSET_NUMBER", "5505").put("VEH_VIN", "1FDXE45P36HA55555"));
        Thread delta = new Thread(TaskFactory.createTask(23, new Bundle()));
        delta.start();
        delta.join();
        Tablet.await("the vehicles reloaded", () -> "5505".equals(one("select veh_asset_number from vehicles where vehicle_id=205")));
    }
}
