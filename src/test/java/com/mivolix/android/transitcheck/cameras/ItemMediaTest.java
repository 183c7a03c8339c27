package com.mivolix.android.transitcheck.cameras;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.location.LocationManager;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.activities.ActivityInspection;
import com.mivolix.android.transitcheck.cameras.camera2.Camera2Activity;
import com.mivolix.core.camerakt.CameraKTActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import testsupport.AppTestRunner;
import testsupport.CameraDevice;
import testsupport.InspectionStart;
import testsupport.Tablet;

/** Job: a photo and a video of an inspection item, taken from the inspection's toolbar. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = CameraDevice.Jpeg.class)
public class ItemMediaTest {
    private ActivityInspection inspection;

    @Before
    public void inspectionRunning() {
        CameraDevice.addBackCamera2();
        Tablet tablet = new Tablet();
        tablet.register();
        tablet.signIn("jdoe", "1234");
        tablet.pickVehicle("1402");
        inspection = InspectionStart.begin(tablet, "PRE-TRIP");
    }

    @Test
    public void photoIsSavedWithGpsAndAttachedToTheItem() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.6062);
        here.setLongitude(-122.3321);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        CameraDevice.picture = CameraDevice.jpeg(64, 48, 0xff336699);

        inspection.findViewById(R.id.iv_take_picture).performClick();
        IntentForResult capture = shadowOf(inspection).getNextStartedActivityForResult();
        Activity camera = Tablet.launch(capture.intent);
        TextureView preview = camera.findViewById(R.id.surface_view);
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
        Tablet.await("the camera session", () -> ReflectionHelpers.getField(camera, "session") != null);
        camera.findViewById(R.id.btn_take_picture).performClick();
        Surface jpegOutput = ((ImageReader) ReflectionHelpers.getField(camera, "imageReader")).getSurface();
        jpegOutput.unlockCanvasAndPost(jpegOutput.lockCanvas(null));
        Tablet.await("the picture to review", () -> camera.findViewById(R.id.btn_accept_picture).getVisibility() == View.VISIBLE);
        File taken = new File(capture.intent.getStringExtra("VIDEO_FILE_PATH"));
        assertArrayEquals(CameraDevice.picture, java.nio.file.Files.readAllBytes(taken.toPath()));
        camera.findViewById(R.id.btn_accept_picture).performClick();
        shadowOf(inspection).receiveResult(capture.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        File kept = new File(taken.getPath().replace(".jpg", "_compressed.jpg"));
        Tablet.await("the photo to be processed and attached", () -> !taken.exists() && !attached().isEmpty());
        double[] latLong = new ExifInterface(kept.getPath()).getLatLong();
        assertEquals(47.6062, latLong[0], 1e-4);
        assertEquals(-122.3321, latLong[1], 1e-4);
        assertEquals(kept.getPath() + " item 1 at 10", attached());
    }

    @Test
    public void videoIsAttachedToTheItem() {
        inspection.findViewById(R.id.iv_take_video).performClick();
        IntentForResult capture = shadowOf(inspection).getNextStartedActivityForResult();
        assertEquals(CameraKTActivity.class.getName(), capture.intent.getComponent().getClassName());
        Activity camera = Tablet.launch(capture.intent);
        CameraDevice.surfaceCreated((SurfaceView) camera.findViewById(R.id.camerakt_view_finder));
        Object recorder = ((CameraKTActivity) camera).getSupportFragmentManager().findFragmentById(R.id.FRAGMENT_CONTAINER);
        Tablet.await("the camera to open", () -> ReflectionHelpers.getField(recorder, "session") != null);
        camera.findViewById(R.id.camerakt_capture_button).performClick();
        Tablet.await("recording", () -> "STOP".contentEquals(((android.widget.Button) camera.findViewById(R.id.camerakt_capture_button)).getText()));
        camera.findViewById(R.id.camerakt_capture_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        shadowOf(inspection).receiveResult(capture.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        Tablet.await("the video to be attached", () -> !attached().isEmpty());
        assertEquals(capture.intent.getStringExtra("VIDEO_FILE_PATH") + " item 1 at 10", attached());
    }

    @Test
    public void aPhotoTheUserBacksOutOfLeavesNothing() {
        inspection.findViewById(R.id.iv_take_picture).performClick();
        IntentForResult capture = shadowOf(inspection).getNextStartedActivityForResult();
        File prepared = new File(capture.intent.getStringExtra("VIDEO_FILE_PATH"));
        Activity camera = Tablet.launch(capture.intent);
        camera.onBackPressed();
        assertEquals("a toolbar photo may be skipped", Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        shadowOf(inspection).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertFalse(prepared.exists());
        assertEquals("", attached());
    }

    /** The inspection's media row: path, item and its location. */
    private String attached() {
        try (Cursor c = AppReve.getInstance2().getBackupDatabase().rawQuery(
                "select path, item_code, item_location_code from images where _id = ?",
                new String[]{String.valueOf(inspection.getIntent().getLongExtra("INSPECTION", -1))})) {
            return c.moveToFirst() ? c.getString(0) + " item " + c.getInt(1) + " at " + c.getInt(2) : "";
        }
    }
}
