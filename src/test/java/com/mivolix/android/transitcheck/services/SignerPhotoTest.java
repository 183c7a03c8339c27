package com.mivolix.android.transitcheck.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import app.scheduler.TaskScheduler;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.activities.ActivityInspection;
import com.mivolix.android.transitcheck.inspection.StaffFlags;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import portal.PortalServer;
import testsupport.AppTestRunner;
import testsupport.CameraDevice;
import testsupport.InspectionStart;
import testsupport.Tablet;

/** Job: the signer's photo, taken with the front camera when the inspection starts and at signing, sent with it. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = CameraDevice.Legacy.class)
public class SignerPhotoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The photo service the screen started runs; the front camera takes the picture. */
    private File photographed(File folder, String name) {
        Intent start;
        while (!ServiceTakeUserImage.class.getName().equals((start = shadowOf(app).getNextStartedService()).getComponent().getClassName())) { }
        assertEquals(name, start.getStringExtra("FILE_NAME"));
        Robolectric.buildService(ServiceTakeUserImage.class, start).create().startCommand(0, 1);
        File photo = new File(folder, name);
        Tablet.await(name, photo::exists);
        assertEquals(64, BitmapFactory.decodeFile(photo.getPath()).getWidth());
        return photo;
    }

    @Test
    public void signerIsPhotographedAtStartAndAtSigningAndThePhotosAreSent() throws Exception {
        CameraDevice.addLegacy(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        CameraDevice.picture = CameraDevice.jpeg(64, 48, 0xffcc8844);
        Tablet tablet = new Tablet();
        tablet.register();
        // the portal gives jdoe the SIGPHOTO flag; the tablet's staff update brings it over
        JSONObject portal = PortalServer.data();
        portal.getJSONObject("LOOKUPS").getJSONArray("md_staff_flags").put(new JSONObject()
                .put("STAFF_FLAG_CODE", 4).put("STAFF_FLAG_ABBR", "SIGPHOTO").put("STAFF_FLAG_DESC", "Photo of the signer"));
        JSONObject jdoe = new JSONObject(portal.getJSONArray("STAFF").getJSONObject(0).toString());
        jdoe.getJSONObject("STAFF_FLAGS").put("SIGPHOTO", 1);
        PortalServer.put("STAFF", jdoe);
        AppReve.getInstance2().getAppSession().scheduleImmediate(TaskFactory.createTask(30, new Bundle()), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
        Tablet.await("the staff update", () -> StaffFlags.hasFlag(AppReve.getInstance2().getBackupDatabase(), 101, "SIGPHOTO"));

        tablet.signIn("jdoe", "1234");
        tablet.pickVehicle("1402");
        ActivityInspection inspection = InspectionStart.begin(tablet, "POST-TRIP");
        File folder = new File(app.getExternalFilesDir(null), String.valueOf(inspection.getIntent().getLongExtra("INSPECTION", -1)));
        File atStart = photographed(folder, "user1.png");

        InspectionStart.find(inspection.findViewById(R.id.activity_content), v -> v instanceof android.widget.RadioButton
                && "YES".contentEquals(((android.widget.RadioButton) v).getText())).performClick();
        Tablet.idle();
        EditText odometer = inspection.findViewById(R.id.etValue);
        odometer.setText("48500");
        odometer.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Tablet.idle();
        Activity signing = Tablet.follow(inspection);
        File atSigning = photographed(folder, "user2.png");
        View pad = ((ViewGroup) signing.findViewById(R.id.rl_signature)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 90, 20, 0));
        byte[] first = Files.readAllBytes(atStart.toPath());
        signing.findViewById(R.id.bCertify).performClick();
        Tablet.idle();
        Tablet.follow(signing);

        Tablet.await("the signer photos at the portal", () -> PortalServer.posts("user-image").size() == 2);
        assertArrayEquals(first, PortalServer.posts("user-image").get(0).body);
        Tablet.await("sent photos to be removed", () -> !atStart.exists() && !atSigning.exists());
    }

    @Test
    public void noPhotoWithoutTheFlagOrWithoutAFrontCamera() {
        CameraDevice.addLegacy(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraDevice.picture = CameraDevice.jpeg(64, 48, 0xffcc8844);
        Tablet tablet = new Tablet();
        tablet.register();
        tablet.signIn("jdoe", "1234");
        tablet.pickVehicle("1402");
        InspectionStart.begin(tablet, "POST-TRIP");
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals("jdoe has no SIGPHOTO flag", ServiceTakeUserImage.class.getName(), started.getComponent().getClassName());
        }
        ServiceTakeUserImage service = Robolectric.buildService(ServiceTakeUserImage.class, new Intent(app, ServiceTakeUserImage.class)
                .putExtra("INSP_ID", 7L).putExtra("FILE_NAME", "user1.png")).create().startCommand(0, 1).get();
        Tablet.idle();
        assertTrue("only a back camera: the service stops", shadowOf(service).isStoppedBySelf());
        assertFalse(new File(app.getExternalFilesDir(null), "7/user1.png").exists());
    }
}
