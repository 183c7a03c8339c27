package amobile.android.barcodesdk.ui;

import static org.junit.Assert.assertEquals;

import amobile.android.barcodesdk.ScannerTestBase;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import com.hsm.barcode.Decoder;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import testsupport.AppTestRunner;

/** Job 3: a headset media button and the hardware scan key each scan once. */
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
}
