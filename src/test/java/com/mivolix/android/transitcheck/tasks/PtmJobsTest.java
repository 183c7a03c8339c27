package com.mivolix.android.transitcheck.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.activities.ActivityPairing;
import com.mivolix.android.transitcheck.inspection.VehicleModule;

import app.database.ObdRecord;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import portal.PortalServer;
import testsupport.AppTestRunner;
import testsupport.InspectionStart;
import testsupport.ShadowRfcommDevice;
import testsupport.Tablet;
import testsupport.Tiles;

/**
 * The PTM module's jobs run up to its first command and stop there: the command bytes are hidden strings
 * left blank, so no command can be built (PtmCommand reads a first byte that isn't there).
 */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowRfcommDevice.class)
public class PtmJobsTest {
    private static final String PTM = "00:1A:7D:DA:71:13";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger links = new AtomicInteger();
    private final Tablet tablet = new Tablet();

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        tablet.register();
        tablet.signIn("jdoe", "1234");
    }

    @Test
    public void shiftLockAndDiagnosticsConnectThenStopAtTheCommand() {
        ShadowRfcommDevice.inRange(PTM, (in, out) -> links.incrementAndGet());
        Activity menu = tablet.pickVehicle("1402");
        Tablet.await("shift lock checked", () -> Tiles.tile(menu, "UNABLE TO CONNECT") != null);
        assertEquals(1, links.get());

        Activity admin = Tiles.open(menu, "ADMIN");
        Activity diagnostics;
        // the portal answers the refresh once the screen is up (its result reaches the screen only from onResume)
        synchronized (PortalServer.class) {
            diagnostics = Tiles.open(admin, "PTM DIAGNOSTICS");
        }
        TextView log = diagnostics.findViewById(R.id.tvMsg);
        Tablet.await("diagnostics", () -> log.getText().toString().contains("DIAGNOSTICS FINISHED"));
        assertTrue(log.getText().toString().contains("UPDATED LOCAL DB FOR THE FOLLOWING VEHICLE:\nID: 201"));
        assertTrue(log.getText().toString().contains("CONNECTED TO MODULE VIA MAC ADDRESS: " + PTM));
        assertFalse(PortalServer.received("/api/vehicles/201").isEmpty());
        assertEquals(2, links.get());
    }

    @Test
    public void pairingRelatesTheModuleThenStopsAtTheCommand() {
        tablet.pickVehicle("3305");
        // no screen opens the pairing screen; it is started as its intent asks
        Activity pairing = Tablet.launch(new Intent(app, ActivityPairing.class).putExtra("VEHICLE_ID", 203));
        BluetoothDevice module = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1A:7D:DA:80:01");
        shadowOf(module).setName("PTM 2C4RDGBG5ER334455");
        ShadowRfcommDevice.inRange("00:1A:7D:DA:80:01", (in, out) -> links.incrementAndGet());
        Tablet.await("search started", () -> BluetoothAdapter.getDefaultAdapter().isDiscovering());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, module));
        Tablet.idle();
        assertTrue(Tablet.dialog().contains("Do you wish to pair PTM 2C4RDGBG5ER334455 with 2C4RDGBG5ER334455?"));
        Tablet.dialogButton(R.id.confirm_btn);
        TextView log = pairing.findViewById(R.id.tvMsg);
        Tablet.await("module read", () -> log.getText().toString().contains("UNABLE TO READ DATA FROM PTM MODULE"));
        assertTrue(log.getText().toString().contains("Data successfully sent to portal for VIN: 2C4RDGBG5ER334455"));
        assertEquals(1, PortalServer.posts("relate-module").size());
        assertEquals("00:1A:7D:DA:80:01",
                VehicleModule.getByVehicleAndType(AppReve.getInstance2().getDatabase(), 203, 1).getMacAddress());
        assertEquals(1, links.get());
    }

    @Test
    public void inspectionStartReadsTheObdModule() {
        tablet.pickVehicle("1402");
        Tablet.await("shift lock checked", () -> Tiles.tile(tablet.screen, "UNABLE TO CONNECT") != null);
        ShadowRfcommDevice.inRange(PTM, (in, out) -> links.incrementAndGet());
        long inspection = InspectionStart.begin(tablet, "PRE-TRIP").getIntent().getLongExtra("INSPECTION", -1);
        Tablet.await("obd record", () -> ObdRecord.hasObd(AppReve.getInstance2().getDatabase(), inspection));
        assertEquals(1, links.get());
    }
}
