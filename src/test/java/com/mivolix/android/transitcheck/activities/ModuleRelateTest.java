package com.mivolix.android.transitcheck.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.VehicleModule;

import devices.TransitLockRelay;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import portal.PortalServer;
import testsupport.AppTestRunner;
import testsupport.ShadowRfcommDevice;
import testsupport.Tablet;
import testsupport.Tiles;

/** Admin relates a TransitLock to bus 3305: three discoveries (bus off, on, off), connect, portal, local row. */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowRfcommDevice.class)
public class ModuleRelateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    /** The user confirms the prompt; the radio's discovery then finds these devices. */
    private void proceedAndDiscover(BluetoothDevice... found) {
        Tablet.dialogButton(R.id.single_confirm_btn);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (BluetoothDevice device : found) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Tablet.idle();
    }

    @Test
    public void transitLockFoundOnlyWithTheBusOnIsRelated() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Tablet tablet = new Tablet();
        tablet.register();
        tablet.signIn("jdoe", "1234");
        Activity admin = Tiles.open(tablet.pickVehicle("3305"), "ADMIN");
        Tiles.open(admin, "RELATE BLUETOOTH DEVICE");
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.rg_dialog)).getChildAt(0).performClick();
        Activity relate = Tablet.follow(admin);

        BluetoothDevice otherBus = device("43:C3:00:00:00:09", "BT04-A");
        BluetoothDevice phone = device("11:22:33:44:55:66", "Pixel");
        BluetoothDevice lock = device("93:39:5A:10:20:30", "ReveTL");
        proceedAndDiscover(otherBus, phone);
        proceedAndDiscover(otherBus, lock, phone);
        proceedAndDiscover(otherBus);
        TextView log = relate.findViewById(R.id.tvMsg);
        assertTrue(log.getText().toString().contains("Identified TransitLock ReveTL (93:39:5A:10:20:30)"));

        ShadowRfcommDevice.inRange("93:39:5A:10:20:30", new TransitLockRelay(1.0, false)::serve);
        Tablet.dialogButton(R.id.single_confirm_btn);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Tablet.await("relate done", () -> log.getText().toString().contains("set up complete and ready for use"));

        JSONObject posted = PortalServer.posts("relate-module").get(0).json;
        assertEquals("2C4RDGBG5ER334455", posted.getString("VIN"));
        assertEquals("1.0", posted.getString("MODULE_FIRMWARE_VERSION"));
        VehicleModule module = VehicleModule.getByVehicleAndType(AppReve.getInstance2().getDatabase(), 203, 2);
        assertEquals("93:39:5A:10:20:30", module.getMacAddress());
    }

    @Test
    public void ptmIsFoundByNameThenStopsAtItsFirstCommand() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Tablet tablet = new Tablet();
        tablet.register();
        tablet.signIn("jdoe", "1234");
        Activity admin = Tiles.open(tablet.pickVehicle("3305"), "ADMIN");
        Tiles.open(admin, "RELATE BLUETOOTH DEVICE");
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.rg_dialog)).getChildAt(1).performClick();
        Activity relate = Tablet.follow(admin);

        // a TransitLock only with the bus on would make two candidates if PTM mode took it
        proceedAndDiscover();
        proceedAndDiscover(device("93:39:5A:10:20:30", "ReveTL"), device("00:1A:7D:DA:80:01", "PTM 2C4RDGBG5ER334455"));
        proceedAndDiscover();
        TextView log = relate.findViewById(R.id.tvMsg);
        assertTrue(log.getText().toString().contains("Identified Intermotive PTM PTM 2C4RDGBG5ER334455 (00:1A:7D:DA:80:01)"));

        // the connection check is the PTM's acknowledge command, whose bytes are hidden strings left blank
        java.util.concurrent.atomic.AtomicInteger links = new java.util.concurrent.atomic.AtomicInteger();
        ShadowRfcommDevice.inRange("00:1A:7D:DA:80:01", (in, out) -> links.incrementAndGet());
        Tablet.dialogButton(R.id.single_confirm_btn);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Tablet.await("connect tried", () -> log.getText().toString().contains("FAILED TO CONNECT TO Intermotive PTM"));
        assertEquals(1, links.get());
        assertTrue(PortalServer.posts("relate-module").isEmpty());
    }
}
