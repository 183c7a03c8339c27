// Stand-in for the Honeywell 2D imager decoder (com.hsm.barcode.Decoder, a vendor SDK with a native
// library, not served by any registry). It is the imager: a label held in front of it with
// present(...) is read once by the next waitForDecode of a connected decoder, which then reports
// its bytes, length and code id. Symbology settings and the lights mode are kept as the device keeps them.
package com.hsm.barcode;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Decoder {
    private static final LinkedBlockingQueue<byte[]> sInView = new LinkedBlockingQueue<>();
    private static final Map<Integer, int[]> sConfigs = new HashMap<>();
    private static final Set<Integer> sEnabled = new HashSet<>();
    private static int sLightsMode = 3;

    private boolean connected;
    private byte[] data;
    private byte codeId;

    /** Holds a label in front of the imager: the code id character followed by the data bytes. */
    public static void present(char codeId, byte[] label) {
        byte[] read = new byte[label.length + 1];
        read[0] = (byte) codeId;
        System.arraycopy(label, 0, read, 1, label.length);
        sInView.add(read);
    }

    public static void present(char codeId, String label) {
        present(codeId, label.getBytes(StandardCharsets.UTF_8));
    }

    public static int getLightsMode() {
        return sLightsMode;
    }

    public void connectToDecoder() {
        connected = true;
    }

    public void disconnectFromDecoder() {
        connected = false;
        data = null;
    }

    public void getSymbologyConfig(SymbologyConfig config, boolean defaults) {
        synchronized (sConfigs) {
            int[] c = defaults ? null : sConfigs.get(config.symID);
            config.Mask = c == null ? 0 : c[0];
            config.Flags = c == null ? 0 : c[1];
        }
    }

    public void setSymbologyConfig(SymbologyConfig config) {
        synchronized (sConfigs) {
            sConfigs.put(config.symID, new int[]{config.Mask, config.Flags});
        }
    }

    public void enableSymbology(int symbologyId) {
        synchronized (sConfigs) {
            sEnabled.add(symbologyId);
        }
    }

    public void disableSymbology(int symbologyId) {
        synchronized (sConfigs) {
            sEnabled.remove(symbologyId);
        }
    }

    public void setLightsMode(int mode) {
        sLightsMode = mode;
    }

    /** One decode attempt of at most timeoutMs; afterwards getLength() is 0 when nothing was read. */
    public void waitForDecode(int timeoutMs) {
        data = null;
        if (!connected) return;
        try {
            byte[] read = sInView.poll(Math.max(timeoutMs, 0), TimeUnit.MILLISECONDS);
            if (read != null) {
                codeId = read[0];
                data = new byte[read.length - 1];
                System.arraycopy(read, 1, data, 0, data.length);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int getLength() {
        return data == null ? 0 : data.length;
    }

    public byte[] getBarcodeByteData() {
        return data == null ? null : data.clone();
    }

    public byte getCodeID() {
        return codeId;
    }
}
