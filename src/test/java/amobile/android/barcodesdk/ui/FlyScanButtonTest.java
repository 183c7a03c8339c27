package amobile.android.barcodesdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amobile.android.barcodesdk.ScannerTestBase;
import android.app.NotificationManager;
import android.barcode.BarCodeManager;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import com.hsm.barcode.Decoder;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import testsupport.AppTestRunner;

/** The floating scan button scans, and the barcode goes out as the settings choose. */
@RunWith(AppTestRunner.class)
public class FlyScanButtonTest extends ScannerTestBase {
    // interface-local IPv6 multicast: the kernel loops it back and never puts it on a wire
    private static final String GROUP = "ff01::8226";
    private static final int PORT = 48226;

    private View startButton(Class<?> serviceClass) throws Exception {
        set("setting_fly_button_visible", true);
        // the user opens the scanner app from its launcher entry
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertTrue(app.getPackageManager().queryIntentActivities(launcher, 0).stream()
                .anyMatch(entry -> FlyScanButtonActivity.class.getName().equals(entry.activityInfo.name)));
        Robolectric.buildActivity(FlyScanButtonActivity.class, launcher.setClass(app, FlyScanButtonActivity.class)).setup();
        Intent started = nextStartedService(serviceClass);
        Robolectric.buildService(serviceClass.asSubclass(android.app.Service.class), started).create().startCommand(0, 1);
        idle();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        for (View v : windows.getViews()) {
            if (v instanceof ImageView) {
                assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        ((WindowManager.LayoutParams) v.getLayoutParams()).type);
                return v;
            }
        }
        throw new AssertionError("no fly button");
    }

    private static void tap(View button) {
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 650, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 400, 650, 0));
    }

    @Test
    public void tapBroadcastsAndMulticastsTheBarcode() throws Exception {
        ShadowBuild.setManufacturer("AMOBILE");
        set("setting_output_by", 2);
        set("setting_ignored_chars", 2);
        set("setting_barcode_prefix", "<");
        set("setting_barcode_suffix", ">");
        set("setting_barcode_post_action", 2);
        set("setting_barcode_network_multicast", true);
        set("setting_barcode_network_multicast_ipaddr", GROUP);
        set("setting_barcode_network_multicast_port", PORT);
        try (MulticastSocket listener = new MulticastSocket(PORT)) {
            listener.joinGroup(InetAddress.getByName(GROUP));
            listener.setSoTimeout(8000);
            View button = startButton(ButtonService.class);
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            String channel = shadowOf(nm).getActiveNotifications()[0].getNotification().getChannelId();
            assertNotNull(nm.getNotificationChannel(channel));

            Decoder.present('j', "XX4006381333931");
            tap(button);
            waitFor(() -> broadcastBarcodes().size() == 1);
            assertEquals("<4006381333931>", broadcastBarcodes().get(0));
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            listener.receive(packet);
            assertEquals("<4006381333931>\t",
                    new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void gt500ButtonTriggersTheFirmwareScanner() throws Exception {
        BarCodeManager scanner = gt500Scanner();
        set("setting_output_by", 2);
        set("setting_barcode_suffix", "#");
        View button = startButton(ButtonServiceGT500.class);
        scanner.present("GT-LABEL");
        tap(button);
        waitFor(() -> broadcastBarcodes().size() == 1);
        assertEquals("GT-LABEL#", broadcastBarcodes().get(0));
    }

    @Test
    public void refusesADeviceOffTheList() {
        assertThrows(SecurityException.class, () -> Robolectric.buildActivity(FlyScanButtonActivity.class,
                new Intent(Intent.ACTION_MAIN)).create());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** The scanner ends its process with System.exit: its components run in a process of their own. */
    @Test
    public void scannerComponentsRunInTheirOwnProcess() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS);
        List<ComponentInfo> components = new ArrayList<>();
        components.addAll(Arrays.asList(info.activities));
        components.addAll(Arrays.asList(info.services));
        components.addAll(Arrays.asList(info.receivers));
        for (ComponentInfo component : components) {
            assertEquals(component.name, component.name.startsWith("amobile.android.barcodesdk."),
                    !app.getPackageName().equals(component.processName));
        }
    }
}
