package amobile.android.barcodesdk.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import amobile.android.barcodesdk.ScannerTestBase;
import amobile.android.barcodesdk.api.IWrapperCallBack;
import amobile.android.barcodesdk.api.Wrapper;
import amobile.android.barcodesdk.ui.ButtonServiceGT500;
import amobile.android.barcodesdk.ui.FlyScanButtonActivity;
import android.barcode.BarCodeManager;
import android.content.ClipboardManager;
import android.content.Intent;
import com.hsm.barcode.Decoder;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import testsupport.AppTestRunner;

/** Output rules of the scan service: repeat filter, key events typed, clipboard paste. */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowInjectedKeys.class)
public class DispatchRulesTest extends ScannerTestBase {
    private final List<String> got = new ArrayList<>();

    /** A client with the Wrapper's default: the service dispatches what it reads. */
    private void scan(String label) throws Exception {
        ShadowInjectedKeys.KEYS.clear();
        Wrapper w = new Wrapper(app, new IWrapperCallBack() {
            public void onDataReady(String data) { got.add(data); }
            public void onServiceConnected() { }
            public void onServiceDisConnected() { }
        });
        w.Open();
        waitFor(w::IsOpen);
        Decoder.present('b', label);
        w.Scan();
        waitFor(() -> got.size() == 1);
        assertEquals(label, got.get(0));
    }

    @Test
    public void filterPassesARepeatOnlyAfterItsWindow() throws Exception {
        BarcodeFilter filter = new BarcodeFilter(1);
        assertTrue(filter.DoFilter("A1"));
        assertFalse(filter.DoFilter("A1"));
        assertTrue(filter.DoFilter("B2"));
        Thread.sleep(700);
        assertFalse(filter.DoFilter("B2"));
        Thread.sleep(400);
        assertTrue(filter.DoFilter("B2"));
        assertFalse(filter.DoFilter("B2"));
        BarcodeFilter off = new BarcodeFilter(6);
        assertTrue(off.DoFilter("C3"));
        assertTrue(off.DoFilter("C3"));
    }

    @Test
    public void keyEventsTypeTheCode39Characters() throws Exception {
        // output "none" in the settings; the client turns dispatch on
        set("setting_output_by", 3);
        scan("aZ9-. $/+%*(x)");
        assertEquals("aZ9-. $/+%*(x)", ShadowInjectedKeys.typed());
    }

    @Test
    public void clipboardOutputPastesWithThePostAction() throws Exception {
        set("setting_output_by", 1);
        set("setting_barcode_post_action", 2);
        scan("CLIP-77");
        assertEquals("CLIP-77", app.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString());
        assertEquals("^v\t", ShadowInjectedKeys.typed());
    }

    @Test(timeout = 60000)
    public void gt500WithTheButtonHiddenTypesTheScan() throws Exception {
        BarCodeManager scanner = gt500Scanner();
        set("setting_output_by", 0);
        ShadowInjectedKeys.KEYS.clear();
        // opened from the launcher with the fly button setting off: the service runs without it
        Robolectric.buildActivity(FlyScanButtonActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(app, FlyScanButtonActivity.class)).setup();
        ServiceController<ButtonServiceGT500> service = Robolectric.buildService(ButtonServiceGT500.class,
                nextStartedService(ButtonServiceGT500.class)).create();
        scanner.trigger(true);
        scanner.present("GT7");
        waitFor(() -> ShadowInjectedKeys.typed().startsWith("GT7"));
        // on the main thread, once the scan callback has returned
        service.destroy();
    }
}
