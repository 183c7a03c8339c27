// Stand-in for the vendor firmware's scan-engine serial service (android.app.ScanSerialManager, the
// system service "scan_serial" on AMobile 1D-scanner devices; not a library any registry serves).
// It carries what the 1D engine reads to every registered Messenger binder, as a Message whose
// "what" is the registered code and whose data holds the text under "read_text".
package android.app;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScanSerialManager {
    private static final Map<IBinder, Integer> sReaders = new LinkedHashMap<>();

    public void registerForReadSerialData(IBinder binder, int what) {
        synchronized (sReaders) {
            sReaders.put(binder, what);
        }
    }

    public void unRegisterForReadSerialData(IBinder binder) {
        synchronized (sReaders) {
            sReaders.remove(binder);
        }
    }

    /** The scan engine's output line, sent by the engine (GpioPort) when it has read a label. */
    public static void sendReadText(String text) {
        Map<IBinder, Integer> readers;
        synchronized (sReaders) {
            readers = new LinkedHashMap<>(sReaders);
        }
        for (Map.Entry<IBinder, Integer> r : readers.entrySet()) {
            Message msg = Message.obtain(null, r.getValue());
            Bundle data = new Bundle();
            data.putString("read_text", text);
            msg.setData(data);
            try {
                new Messenger(r.getKey()).send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
