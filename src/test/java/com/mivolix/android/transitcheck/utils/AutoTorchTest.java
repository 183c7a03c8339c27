package com.mivolix.android.transitcheck.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.activities.ActivityInspection;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import testsupport.AppTestRunner;
import testsupport.CameraDevice;
import testsupport.InspectionStart;
import testsupport.Tablet;

/** Job: the flashlight during an inspection, switched by the light sensor until the user takes it over. */
@RunWith(AppTestRunner.class)
public class AutoTorchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
    private CameraManager cameras;
    private ActivityInspection inspection;

    @Before
    public void inspectionRunning() {
        cameras = CameraDevice.addBackCamera2();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(light);
        Tablet tablet = new Tablet();
        tablet.register();
        tablet.signIn("jdoe", "1234");
        tablet.pickVehicle("1402");
        inspection = InspectionStart.begin(tablet, "PRE-TRIP");
    }

    private boolean lux(float value) {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[]{value}).build());
        return shadowOf(cameras).getTorchMode("0");
    }

    @Test
    public void darkTurnsTheTorchOnLightTurnsItOffAndTheButtonTakesOver() {
        assertTrue(lux(3));
        assertTrue("kept on while the sensor warms up", lux(300));
        Tablet.await("the warm-up", () -> !lux(300));

        inspection.findViewById(R.id.iv_flashlight).performClick();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        inspection.findViewById(R.id.iv_flashlight).performClick();
        assertFalse(lux(3));
    }

    @Test
    public void timerStopsWhileTheScreenIsPaused() {
        inspection.findViewById(R.id.iv_timer).performClick();
        Tablet.idle();
        TextView time = inspection.findViewById(R.id.toolbar_time);
        assertEquals("0:00", time.getText().toString());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(inspection);
        time.setText("paused");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("paused", time.getText().toString());
    }
}
