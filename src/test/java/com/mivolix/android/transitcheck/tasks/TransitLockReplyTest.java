package com.mivolix.android.transitcheck.tasks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import devices.TransitLockRelay;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import testsupport.AppTestRunner;
import testsupport.ShadowRfcommDevice;

/** Task 36's rules: the frame sent per mode and firmware, and how the lock's reply (or its absence) is read. */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowRfcommDevice.class)
public class TransitLockReplyTest {
    private static final String MAC = "84:48:23:0A:5C:E1";
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private void run(int mode, boolean lock, double firmware) {
        Bundle bundle = new Bundle();
        bundle.putString("MAC_ADDRESS", MAC);
        bundle.putInt("_MODE", mode);
        bundle.putBoolean("_LOCK", lock);
        bundle.putDouble("_FIRMWARE", firmware);
        TransitLockTask task = new TransitLockTask(bundle);
        task.setCallback((id, lockInfo, lockChanged, message) -> results.add(id + " " + lockInfo + " " + lockChanged));
        task.run();
    }

    private void replying(byte... reply) {
        ShadowRfcommDevice.inRange(MAC, (in, out) -> {
            try {
                out.write(reply);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void framesPerFirmwareAndRepliesRead() {
        TransitLockRelay legacy = new TransitLockRelay(1.0, false);
        ShadowRfcommDevice.inRange(MAC, legacy::serve);
        run(0, false, 1.0);
        run(1, false, 1.0);
        run(1, true, 1.0);
        assertEquals(List.of("A0 01 01 A2", "A0 01 00 A1"), legacy.frames());
        // verified; no reply to a legacy command still counts as done (0: state echoes the request)
        assertEquals(List.of("2 false null", "0 false false", "0 true true"), results);

        TransitLockRelay relay = new TransitLockRelay(2.0, false);
        ShadowRfcommDevice.inRange(MAC, relay::serve);
        results.clear();
        run(2, false, 2.0);
        run(1, false, 2.0);
        run(2, false, 2.0);
        run(3, true, 2.0);
        run(1, true, 2.0);
        assertEquals(List.of("A0 05 01 AA", "A0 01 01 AA", "A0 05 01 AA", "A0 03 01 1E AA", "A0 02 01 AA"), relay.frames());
        // state byte 2: 01 unlocked (4 ... false), anything else locked (4 ... true); inching unlock reports nothing
        assertEquals(List.of("4 false true", "0 false false", "4 false false", "0 true true"), results);

        results.clear();
        replying((byte) 0xA0, (byte) 0x05);
        run(2, false, 2.0);
        // a 0xFF byte is read as data, not as the end of the reply
        replying((byte) 0xA0, (byte) 0xFF, (byte) 0x01);
        run(2, false, 2.0);
        ShadowRfcommDevice.reset();
        run(0, false, 2.0);
        run(1, false, 2.0);
        // a short state reply, a lock out of range: failed (5 ShiftLock-state failure, 3 verify, 1 command)
        assertEquals(List.of("5 false true", "4 false false", "3 false null", "1 false null"), results);
    }
}
