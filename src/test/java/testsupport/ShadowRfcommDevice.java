package testsupport;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Bluetooth serial devices in range (use with @Config(shadows = ShadowRfcommDevice.class)). Robolectric's
 * own shadow hands every caller one shared RFCOMM socket that can't connect again once closed; here each
 * socket the app creates is a new connection whose streams are handed to the device stand-in put in range
 * at that address (e.g. devices.TransitLockRelay::serve). A socket to an address with no device fails to
 * connect, as one out of range does.
 */
@Implements(BluetoothDevice.class)
public class ShadowRfcommDevice extends ShadowBluetoothDevice {
    private static final Map<String, BiConsumer<InputStream, OutputStream>> DEVICES = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothDevice realDevice;

    public static void inRange(String address, BiConsumer<InputStream, OutputStream> device) {
        DEVICES.put(address, device);
    }

    @Resetter
    public static void reset() {
        DEVICES.clear();
        ShadowBluetoothDevice.reset();
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return open();
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return open();
    }

    private BluetoothSocket open() throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket link = Shadow.extract(socket);
        BiConsumer<InputStream, OutputStream> device = DEVICES.get(realDevice.getAddress());
        if (device == null) {
            link.setConnectException(new IOException("read failed, socket might closed or timeout"));
            socket.close();
        } else {
            device.accept(link.getOutputStreamSink(), link.getInputStreamFeeder());
        }
        return socket;
    }
}
