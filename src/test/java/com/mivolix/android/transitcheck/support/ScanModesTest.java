package com.mivolix.android.transitcheck.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.barcode.BarCodeManager;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.EditText;

import amobile.android.barcodesdk.api.Wrapper;

import com.hsm.barcode.Decoder;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.activities.ActivityStaffMenu;

import org.junit.After;
import org.junit.Before;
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
import testsupport.PlayServices;
import testsupport.Tablet;

/** Jobs: scanning the asset number at the vehicle selector in each scan mode DeviceInfo2 picks. */
@RunWith(AppTestRunner.class)
public class ScanModesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Tablet tablet = new Tablet();

    @Before
    public void registered() {
        tablet.register();
    }

    @After
    public void noRealServices() {
        System.clearProperty("robolectric.bindRealServices");
    }

    private EditText asset() {
        return tablet.screen.findViewById(R.id.etBus);
    }

    private void scan() {
        tablet.screen.findViewById(R.id.bScan).performClick();
        Tablet.idle();
    }

    /** Mode 2 (Play services): the camera reads a Code 128 label; the asset is picked with it. */
    @Test
    @Config(shadows = PlayServices.class)
    public void cameraScanFillsTheAssetField() throws Exception {
        CameraDevice.addLegacy(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Activity selector = tablet.signIn("jdoe", "1234");
        scan();
        IntentForResult request = shadowOf(selector).getNextStartedActivityForResult();
        Activity capture = Tablet.launch(request.intent);
        CameraDevice.surfaceCreated((SurfaceView) ((ViewGroup) capture.findViewById(R.id.preview)).getChildAt(0));
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(capture, "cameraSource"), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(CameraDevice.barcodeFrame("1402", size.width, size.height));
        Tablet.await("the scan to finish", capture::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        shadowOf(selector).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());

        assertEquals("1402", asset().getText().toString());
        selector.findViewById(R.id.bStart).performClick();
        Tablet.idle();
        assertEquals(ActivityStaffMenu.class, Tablet.follow(selector).getClass());
    }

    /** Mode 3 (gt78vb): the vendor scanner service; a cancelled scan leaves the field empty. */
    @Test
    public void vendorScannerFillsTheFieldAndCancelLeavesItEmpty() {
        ShadowBuild.setDevice("gt78vb");
        BarCodeManager scanner = new BarCodeManager();
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("barcode", scanner);
        Activity selector = tablet.signIn("jdoe", "1234");
        scan();
        scanner.present("\u00021402\r\n");
        Tablet.idle();
        assertEquals("1402", asset().getText().toString());

        asset().setText("");
        scan();
        selector.onBackPressed();
        scanner.present("2210");
        Tablet.idle();
        assertEquals("", asset().getText().toString());
        assertFalse(selector.isFinishing());
    }

    /** Mode 1 (AMOBILE with the scanner app): the SDK bound to BarcodeService; cancel clears the field. */
    @Test
    public void scannerSdkFillsTheFieldAndCancelClearsIt() {
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowBuild.setManufacturer("AMOBILE");
        PackageInfo scannerApp = new PackageInfo();
        scannerApp.packageName = "amobile.android.barcodesdk.ui";
        shadowOf(app.getPackageManager()).installPackage(scannerApp);
        Activity selector = tablet.signIn("jdoe", "1234");
        Wrapper sdk = ReflectionHelpers.getField(ReflectionHelpers.getField(selector, "presenter"), "wrapper");
        Tablet.await("the scanner service", sdk::IsOpen);
        Decoder.present('j', "1402");
        scan();
        Tablet.await("the label", () -> asset().length() > 0);
        assertEquals("1402", asset().getText().toString());

        scan();
        selector.onBackPressed();
        Tablet.await("the cancel", () -> asset().length() == 0);
        assertFalse(selector.isFinishing());
    }
}
