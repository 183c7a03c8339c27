package amobile.android.barcodesdk.ui;

import static org.junit.Assert.assertEquals;

import amobile.android.barcodesdk.ScannerTestBase;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import com.hsm.barcode.Decoder;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import testsupport.AppTestRunner;

/** A headset media button and the hardware scan key each scan once. */
@RunWith(AppTestRunner.class)
public class HardKeyMediaButtonTest extends ScannerTestBase {
    @Test
    public void mediaButtonAndHardKeyScan() throws Exception {
        ShadowBuild.setManufacturer("AMOBILE");
        set("setting_output_by", 2);
        // the scanner app starts: DummyService binds the scan service and takes the media button
        Robolectric.buildActivity(FlyScanButtonActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        idle();

        Decoder.present('j', "MEDIA-1");
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(app, MediaButtonBroadcastReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
        waitFor(() -> broadcastBarcodes().size() == 1);

        Decoder.present('j', "HARDKEY-2");
        ActivityController<HardKeyScanActivity> key = Robolectric.buildActivity(HardKeyScanActivity.class).setup();
        waitFor(() -> broadcastBarcodes().size() == 2);
        key.destroy();
        assertEquals(Arrays.asList("MEDIA-1", "HARDKEY-2"), broadcastBarcodes());
    }

    /** Scan time-out "Continuous": the hard key turns the scan on, off, and on again. */
    @Test
    public void hardKeyOnOffMode() throws Exception {
        ShadowBuild.setManufacturer("AMOBILE");
        set("setting_output_by", 2);
        set("setting_time_out", 10);
        Robolectric.buildActivity(FlyScanButtonActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        idle();
        pressHardKey();
        pressHardKey();
        waitFor(() -> ShadowLog.getLogsForTag("HardKeyScanActivity").stream()
                .anyMatch(log -> log.msg.startsWith("ResultHandler : User canceled")));
        Decoder.present('j', "ONOFF-3");
        pressHardKey();
        waitFor(() -> broadcastBarcodes().size() == 1);
        assertEquals(List.of("ONOFF-3"), broadcastBarcodes());
    }

    private void pressHardKey() throws InterruptedException {
        ActivityController<HardKeyScanActivity> key = Robolectric.buildActivity(HardKeyScanActivity.class).setup();
        idle();
        key.destroy();
    }
}
