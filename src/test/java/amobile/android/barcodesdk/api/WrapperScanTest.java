package amobile.android.barcodesdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import amobile.android.barcodesdk.ScannerTestBase;
import android.app.ScanSerialManager;
import android.hardware.GpioManager;
import android.hardware.GpioPort;
import com.hsm.barcode.Decoder;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import testsupport.AppTestRunner;

/** A client scans through api.Wrapper, BarcodeService and the device's scan engine. */
@RunWith(AppTestRunner.class)
public class WrapperScanTest extends ScannerTestBase {
    private final List<String> got = new ArrayList<>();

    private Wrapper open(int timeOut) throws Exception {
        Wrapper w = new Wrapper(app, new IWrapperCallBack() {
            public void onDataReady(String data) { got.add(data); }
            public void onServiceConnected() { got.add("connected"); }
            public void onServiceDisConnected() { got.add("disconnected"); }
        });
        // as the main app's BarcodeScanner opens it
        assertTrue(w.Open());
        w.SetDispathBarCode(false);
        w.SetLightMode2D(Wrapper.LightMode2D.red);
        w.SetTimeOut(timeOut);
        waitFor(w::IsOpen);
        return w;
    }

    @Test
    public void scansTimesOutAndCancelsWithTheImager() throws Exception {
        Wrapper w = open(1);
        assertEquals(2, Decoder.getLightsMode());
        Decoder.present('j', "ABC-123");
        w.Stop();
        assertTrue(w.Scan());
        waitFor(() -> got.size() == 2);
        assertEquals("ABC-123", got.get(1));

        w.Scan();
        waitFor(() -> got.size() == 3);
        assertEquals("Time out", got.get(2));

        w.SetTimeOut(5);
        w.Scan();
        idle();
        w.Stop();
        waitFor(() -> got.size() == 4);
        assertEquals("User canceled", got.get(3));
        assertEquals("connected", got.get(0));
    }

    @Test
    public void scansWithTheLaserEngine() throws Exception {
        ShadowContextImpl device = Shadow.extract(app.getBaseContext());
        device.setSystemService("scan_serial", new ScanSerialManager());
        device.setSystemService("gpio", new GpioManager());
        Wrapper w = open(3);
        GpioPort.present("0123456789");
        w.Scan();
        waitFor(() -> got.size() == 2);
        assertEquals("0123456789", got.get(1));
    }
}
