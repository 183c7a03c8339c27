package com.mivolix.android.transitcheck.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.activities.ActivityTransitLock;

import devices.TransitLockRelay;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppTestRunner;
import testsupport.InspectionStart;
import testsupport.ShadowRfcommDevice;
import testsupport.Tablet;
import testsupport.Tiles;

/** Bus 2210's TransitLock (firmware 2.0) from the staff-menu tile and from the TransitLock screen. */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowRfcommDevice.class)
public class TransitLockJobTest {
    private static final String MAC = "84:48:23:0A:5C:E1";

    private static void pressTile(Activity menu, String label, String becomes) {
        InspectionStart.press(Tiles.tile(menu, label).icon);
        if (becomes != null) Tablet.await(becomes, () -> Tiles.tile(menu, becomes) != null);
    }

    private static void enterPin(String pin) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.prompt_input_edittext)).setText(pin);
        Tablet.dialogButton(R.id.submit_btn);
    }

    @Test
    public void lockAndUnlockFromTheStaffMenuAndTheLockScreen() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TransitLockRelay relay = new TransitLockRelay(2.0, false);
        Tablet tablet = new Tablet();
        tablet.register();
        tablet.signIn("jdoe", "1234");
        Activity menu = tablet.pickVehicle("2210");
        // the lock is out of reach: the tile offers the TransitLock screen, which connects once it is in range
        Tablet.await("no connection", () -> Tiles.tile(menu, "UNABLE TO CONNECT") != null);
        ShadowRfcommDevice.inRange(MAC, relay::serve);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(menu);
        Activity lockScreen = Tiles.open(menu, "UNABLE TO CONNECT");
        Tablet.await("connected", lockScreen::isFinishing);
        instrumentation.callActivityOnResume(menu);
        Tablet.await("state read", () -> Tiles.tile(menu, "UNLOCK VEHICLE") != null);
        assertEquals(List.of("A0 05 01 AA"), relay.frames());

        // first command of the session asks for the PIN
        pressTile(menu, "UNLOCK VEHICLE", null);
        assertTrue(Tablet.dialog().contains("Enter pin to operate TransitLock"));
        enterPin("9999");
        assertFalse(relay.isUnlocked());
        pressTile(menu, "UNLOCK VEHICLE", null);
        enterPin("1234");
        Tablet.await("unlocked", () -> Tiles.tile(menu, "LOCK VEHICLE") != null);
        assertTrue(relay.isUnlocked());
        // auto-lock: an inching unlock of 30 s, so the relay drops back by itself
        Tablet.await("auto-lock armed", () -> relay.frames().contains("A0 03 01 1E AA"));
        pressTile(menu, "LOCK VEHICLE", "UNLOCK VEHICLE");
        assertFalse(relay.isUnlocked());

        Intent btState = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(btState).size();
        // the lock screen as the vehicle selector opens it: both controls once connected
        Activity screen = Tablet.launch(new Intent(RuntimeEnvironment.getApplication(), ActivityTransitLock.class)
                .putExtra("vehicle_id", 202).putExtra("mac", MAC).putExtra("lock_type", true));
        Tablet.await("controls", () -> screen.findViewById(R.id.rl_locks).isShown());
        screen.findViewById(R.id.ivUnLock).performClick();
        Tablet.await("unlocked here", () -> screen.findViewById(R.id.ivLock).isShown() && relay.isUnlocked());
        screen.findViewById(R.id.ivLock).performClick();
        Tablet.await("locked here", () -> screen.findViewById(R.id.ivUnLock).isShown() && !relay.isUnlocked());
        // its controller's Bluetooth receiver goes with the screen
        instrumentation.callActivityOnDestroy(screen);
        assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(btState).size());
    }
}
