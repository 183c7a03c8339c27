package com.mivolix.android.transitcheck.support;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.barcode.BarCodeManager;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.activities.ActivityInspection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import testsupport.AppTestRunner;
import testsupport.CameraDevice;
import testsupport.InspectionStart;
import testsupport.Tablet;

/** Jobs: the PRE-TRIP inspection's FIRE EXTINGUISHER TAG item scanned with the camera, and with the vendor scanner. */
@RunWith(AppTestRunner.class)
public class BarcodeItemScanTest {
    private ActivityInspection inspection;

    /** Signed in, vehicle 1402 picked, PRE-TRIP answered up to its barcode item. */
    private void atTheBarcodeItem() {
        Tablet tablet = new Tablet();
        tablet.register();
        tablet.signIn("jdoe", "1234");
        tablet.pickVehicle("1402");
        inspection = InspectionStart.begin(tablet, "PRE-TRIP");
        type("48500");
        ((SeekBar) inspection.findViewById(R.id.seekBar)).setProgress(10);
        tap("CONFIRM");
        type("7");
        tap("PASS");
        tap("HEADLIGHTS");
        tap("BRAKE LIGHTS");
        tap("NEXT");
        assertEquals("FIRE EXTINGUISHER TAG", item());
    }

    private void type(String value) {
        EditText field = inspection.findViewById(R.id.etValue);
        field.setText(value);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Tablet.idle();
    }

    private void tap(String text) {
        View view = InspectionStart.find(inspection.findViewById(R.id.activity_content), v -> v instanceof TextView
                && v.isShown() && text.contentEquals(((TextView) v).getText()));
        view.performClick();
        Tablet.idle();
    }

    private String item() {
        return ((TextView) inspection.findViewById(R.id.tvTestHeader)).getText().toString();
    }

    @Test
    @Config(shadows = testsupport.PlayServices.class)
    public void cameraScanFillsTheItem() throws Exception {
        CameraDevice.addLegacy(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        atTheBarcodeItem();
        tap(RuntimeEnvironment.getApplication().getString(R.string.scan));
        IntentForResult request = shadowOf(inspection).getNextStartedActivityForResult();
        Activity capture = Tablet.launch(request.intent);
        CameraDevice.surfaceCreated((SurfaceView) ((ViewGroup) capture.findViewById(R.id.preview)).getChildAt(0));
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(capture, "cameraSource"), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(CameraDevice.barcodeFrame("FE-1402-2026", size.width, size.height));
        Tablet.await("the scan to finish", capture::isFinishing);
        shadowOf(inspection).receiveResult(request.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        Tablet.idle();
        assertEquals("WHEELCHAIR LIFT CYCLES", item());
    }

    @Test
    public void vendorScannerFillsTheItem() {
        ShadowBuild.setDevice("gt78vb");
        BarCodeManager scanner = new BarCodeManager();
        ((ShadowContextImpl) Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext())).setSystemService("barcode", scanner);
        atTheBarcodeItem();
        tap(RuntimeEnvironment.getApplication().getString(R.string.scan));
        scanner.present("FE-1402-2026");
        Tablet.idle();
        assertEquals("WHEELCHAIR LIFT CYCLES", item());
    }
}
