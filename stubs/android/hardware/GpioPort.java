// Stand-in for the vendor firmware's GPIO port of the 1D scan engine (android.hardware.GpioPort; not
// a library any registry serves). It is the engine: a label held in front of it with present(text)
// is read once while the trigger is on (startScan); the read raises the scan flag and the text goes
// out through the serial service (ScanSerialManager), as on the device.
package android.hardware;

import android.app.ScanSerialManager;

import java.io.IOException;

public class GpioPort {
    private static final Object sEngine = new Object();
    private static String sInView;
    private static GpioPort sTriggered;

    private volatile int scanFlag;
    private boolean open = true;

    GpioPort() {
    }

    /** Holds a label in front of the scan engine; it is read now if the trigger is on. */
    public static void present(String label) {
        GpioPort port;
        synchronized (sEngine) {
            sInView = label;
            port = sTriggered;
        }
        if (port != null) port.read();
    }

    public void startScan() {
        synchronized (sEngine) {
            if (!open) return;
            sTriggered = this;
        }
        read();
    }

    public void stopScan() {
        synchronized (sEngine) {
            if (sTriggered == this) sTriggered = null;
        }
    }

    public void clearScanFlag() {
        scanFlag = 0;
    }

    public int getScanFlag() {
        return scanFlag;
    }

    public void close() throws IOException {
        stopScan();
        open = false;
    }

    private void read() {
        String label;
        synchronized (sEngine) {
            if (sTriggered != this || sInView == null) return;
            label = sInView;
            sInView = null;
            sTriggered = null;
            scanFlag = 1;
        }
        ScanSerialManager.sendReadText(label);
    }
}
