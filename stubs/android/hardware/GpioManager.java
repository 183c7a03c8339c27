// Stand-in for the vendor firmware's GPIO service (android.hardware.GpioManager, the system service
// "gpio" on AMobile 1D-scanner devices; not a library any registry serves). The only port on the
// device is the barcode scanner's trigger line.
package android.hardware;

import java.io.IOException;

public class GpioManager {
    public static final String SCANNER_PORT = "/dev/barcode_scanner";

    public GpioPort openGpioPort(String path) throws IOException {
        if (!SCANNER_PORT.equals(path)) throw new IOException("no such GPIO port: " + path);
        return new GpioPort();
    }
}
