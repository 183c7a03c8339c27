/*
 * Answers two questions about the running device through static methods that both read from the
 * application context. getDeviceType sorts the device into a scanner category by checking the
 * manufacturer and device build strings, then whether certain packages are installed and whether
 * Google Play services are available. getConnectionType reports what kind of network is active,
 * and it needs the network state permission to do so. No state is kept between calls, so each call
 * runs its checks again.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.core.TransitCheckApplication;
import com.google.android.gms.common.GoogleApiAvailability;

public class DeviceInfo2 extends ContextWrapper {
    private static final String TAG = DeviceInfo2.class.getSimpleName();

    @SuppressLint({"HardwareIds"})
    public static String getAndroidId() {
        // Reads Settings.Secure ANDROID_ID from the application's content resolver, so the value
        // is tied to the device and app signing rather than to any activity.
        return Settings.Secure.getString(TransitCheckApplication.getInstance().getApplicationContext().getContentResolver(), "android_id");
    }

    // 1: AMOBILE/RuggedPad16H device with the barcode SDK, 3: gt78vb device,
    // 2: Play services available, 0: ZXing scanner installed, 4: none of these
    public static Integer getDeviceType() {
        int hasBarcodeSdk;
        int isAmobileDevice;
        int isGt78vbDevice;
        boolean hasZxing = true;
        Context applicationContext = TransitCheckApplication.getInstance().getApplicationContext();
        String manufacturer = Build.MANUFACTURER;
        // Each branch sets hasBarcodeSdk to 1 as a provisional value. It is cleared below when the
        // SDK package cannot be found, so only the manufacturer branch plus an installed SDK can
        // reach the return of 1.
        if (manufacturer.contains("AMOBILE") || manufacturer.contains("RuggedPad16H")) {
            hasBarcodeSdk = 1;
            isAmobileDevice = 1;
            isGt78vbDevice = 0;
        } else if (Build.DEVICE.contains("gt78vb")) {
            hasBarcodeSdk = 1;
            isAmobileDevice = 0;
            isGt78vbDevice = 1;
        } else {
            hasBarcodeSdk = 1;
            isAmobileDevice = 0;
            isGt78vbDevice = 0;
        }
        PackageManager packageManager = applicationContext.getPackageManager();
        try {
            // getPackageInfo throws PackageManager.NameNotFoundException when the package is not
            // installed. Throwing is the test here; the log line only runs when the package
            // exists.
            Log.e("SM", packageManager.getPackageInfo("amobile.android.barcodesdk.ui", 128).packageName);
        } catch (Exception e) {
            Logger.logDebug(TAG, e.getMessage());
            hasBarcodeSdk = 0;
        }
        // Checks run in a fixed priority. For example, a gt78vb device with Play services
        // installed still returns 3, and an AMOBILE device without the SDK drops through to the
        // Play services and ZXing checks.
        if (isAmobileDevice != 1 || hasBarcodeSdk != 1) {
            if (isGt78vbDevice == 1) {
                return Integer.valueOf(3);
            }
            // A result of 0 is ConnectionResult.SUCCESS, meaning Play services are present and
            // usable.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext) == 0) {
                return Integer.valueOf(2);
            }
            try {
                Log.e("SM", packageManager.getPackageInfo("com.google.zxing.client.android", 128).packageName);
            } catch (Exception e) {
                Logger.logDebug(TAG, e.getMessage());
                hasZxing = false;
            }
            if (hasZxing) {
                return Integer.valueOf(0);
            }
            return Integer.valueOf(4);
        }
        return Integer.valueOf(1);
    }

    // 0: not connected or other network, 1: Wi-Fi, 2: mobile, 4: ethernet
    public static Integer getConnectionType() {
        boolean isEthernet = false;
        Context applicationContext = TransitCheckApplication.getInstance().getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService("connectivity");
        // Without ACCESS_NETWORK_STATE granted, the method returns 0 without querying the
        // ConnectivityManager at all.
        if (ContextCompat.checkSelfPermission(applicationContext, "android.permission.ACCESS_NETWORK_STATE") == 0) {
            NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
            int connected = (networkInfo == null || !networkInfo.isConnected()) ? 0 : 1;
            if (connected == 0) {
                return Integer.valueOf(0);
            }
            // Network types 1 and 0 are ConnectivityManager.TYPE_WIFI and TYPE_MOBILE, and 9 is
            // TYPE_ETHERNET. Only types other than Wi-Fi and mobile are tested for ethernet.
            if (!(networkInfo.getType() == 1 || networkInfo.getType() == 0)) {
                if (networkInfo.getType() == 9) {
                    isEthernet = true;
                } else {
                    isEthernet = false;
                }
            }
            if (isEthernet) {
                return Integer.valueOf(4);
            }
            if (networkInfo.getType() == 0) {
                return Integer.valueOf(2);
            }
            if (networkInfo.getType() == 1) {
                return Integer.valueOf(1);
            }
            // Any other connected type, such as Bluetooth or VPN, is reported the same as no
            // connection.
            return Integer.valueOf(0);
        }
        return Integer.valueOf(0);
    }

    /**
     * Passes no base context, so an instance has nothing to delegate Context calls to. Every
     * working member is static.
     */
    protected DeviceInfo2() {
        super((Context) null);
    }
}
