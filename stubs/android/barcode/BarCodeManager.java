// Stand-in for the vendor firmware's barcode scanner service (android.barcode.BarCodeManager, the
// system service "barcode" on gt78vb / GT-500 rugged tablets; not a library any registry serves).
// It is the scanner device: a label held in front of it with present(text) is decoded once by the
// next trigger(true) and handed to the listeners on the main thread, as the firmware does.
package android.barcode;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BarCodeManager {

    public interface OnBarCodeReceivedListener {
        void OnBarCodeReceived(String content);
    }

    public enum CharsetType {
        UTF8, GBK, ISO_8859_1;

        public static CharsetType fromInteger(int value) {
            CharsetType[] all = values();
            if (value < 0 || value >= all.length) throw new IllegalArgumentException("charset " + value);
            return all[value];
        }
    }

    private final List<OnBarCodeReceivedListener> listeners = new ArrayList<>();
    private final List<byte[]> settings = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean opened;
    private boolean scanning;
    private String label;
    private String focusViewText = "";
    private CharsetType charset = CharsetType.UTF8;

    /** Holds a label in front of the scanner window. */
    public void present(String text) {
        label = text;
        if (scanning) decode();
    }

    public boolean open() {
        opened = true;
        return true;
    }

    public void close() {
        opened = false;
        scanning = false;
    }

    public void addListener(OnBarCodeReceivedListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(OnBarCodeReceivedListener listener) {
        listeners.remove(listener);
    }

    public void trigger(boolean on) {
        scanning = opened && on;
        if (scanning && label != null) decode();
    }

    public boolean setCharset(CharsetType type) {
        if (!opened || type == null) return false;
        charset = type;
        return true;
    }

    /** A scanner setting command: answers {1} when taken, {0, error} for an empty command. */
    public byte[] transreceive(byte[] command) {
        if (!opened) return new byte[]{0x00, 0x01};
        if (command == null || command.length == 0) return new byte[]{0x00, 0x02};
        settings.add(command.clone());
        return new byte[]{0x01};
    }

    /** The firmware types the text into the focused view; kept here as the typed text. */
    public void setBarCodeToFocusView(String text) {
        focusViewText += text;
    }

    private void decode() {
        final String content = label;
        label = null;
        scanning = false;
        main.post(() -> {
            for (OnBarCodeReceivedListener l : new ArrayList<>(listeners)) l.OnBarCodeReceived(content);
        });
    }
}
