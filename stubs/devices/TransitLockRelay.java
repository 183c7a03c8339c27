// Stand-in for the TransitLock relay module: a Bluetooth serial (SPP) relay board on the vehicle's
// immobilizer line; relay on = vehicle unlocked. It is the device itself, answering over one
// connection's streams (what the app wrote, where its replies go) the frames lock.CommandBuilder
// builds. Firmware below 2.0 takes A0 01 <00 off|01 on> <sum of the first three> and answers
// nothing. 2.0 and later take A0 <op> 01 [seconds] AA, op 01 on, 02 off, 03 on for some seconds,
// 04 off for some seconds, 05 state, and answer A0 <op> <relay: 01 on, 00 off> AA.
package devices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TransitLockRelay {
    private final double firmware;
    private volatile boolean on;
    private volatile long flipAt = -1;
    private final List<String> frames = new CopyOnWriteArrayList<>();

    public TransitLockRelay(double firmware, boolean unlocked) {
        this.firmware = firmware;
        this.on = unlocked;
    }

    public boolean isUnlocked() {
        if (flipAt > 0 && System.currentTimeMillis() >= flipAt) {
            on = !on;
            flipAt = -1;
        }
        return on;
    }

    /** Every frame taken, in hex ("A0 03 01 1E AA"). */
    public List<String> frames() {
        return frames;
    }

    /** Serves one connection until the app's side of it ends. */
    public void serve(InputStream fromApp, OutputStream toApp) {
        Thread thread = new Thread(() -> {
            try {
                int first;
                while ((first = fromApp.read()) >= 0) {
                    if (first != 0xA0) continue;
                    int[] f = {first, fromApp.read(), fromApp.read(), fromApp.read(), -1};
                    if (firmware >= 2.0 && (f[1] == 3 || f[1] == 4)) f[4] = fromApp.read();
                    byte[] reply = take(f);
                    if (reply != null) {
                        toApp.write(reply);
                        toApp.flush();
                    }
                }
            } catch (IOException e) {
                // the app closed the connection
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private byte[] take(int[] f) {
        StringBuilder hex = new StringBuilder();
        for (int b : f) if (b >= 0) hex.append(hex.length() > 0 ? " " : "").append(String.format("%02X", b));
        frames.add(hex.toString());
        isUnlocked();
        if (firmware < 2.0) {
            if (f[1] == 1 && f[2] <= 1 && f[3] == ((f[0] + f[1] + f[2]) & 0xFF)) on = f[2] == 1;
            return null;
        }
        int last = f[4] >= 0 ? f[4] : f[3];
        if (last != 0xAA || f[2] != 1) return null;
        switch (f[1]) {
            case 1: on = true; flipAt = -1; break;
            case 2: on = false; flipAt = -1; break;
            case 3:
            case 4:
                on = f[1] == 3;
                flipAt = System.currentTimeMillis() + f[3] * 1000L;
                break;
            case 5: break;
            default: return null;
        }
        return new byte[]{(byte) 0xA0, (byte) f[1], (byte) (on ? 1 : 0), (byte) 0xAA};
    }
}
