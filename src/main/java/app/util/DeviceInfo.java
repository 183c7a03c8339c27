/*
 * Reads device and app identifiers for reporting, each falling back to a fixed placeholder when it
 * can't be read. Every reader catches any exception, records it to Crashlytics and logs it.
 * Callers therefore get a value back, never an exception. The application singleton supplies the
 * context for the permission check, the content resolver and the package manager.
 */
package app.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.core.TransitCheckApplication;

public class DeviceInfo {

    public static final String LOG_TAG = "f";

    /**
     * Returns the release version of the Android OS.
     *
     * @return the OS version.
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }


    /**
     * Returns the serial number of the device as reported by Android.
     *
     * @return the serial number, or N/A when it can't be read.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getSerialNumber() {
        String serialNo = "N/A";
        try {
            // From API 26 the serial needs READ_PHONE_STATE and Build.getSerial, and on API 29
            // exactly the read is skipped so N/A stays; below 26 the static Build.SERIAL field is
            // used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.Q) {
                    int permStatus = ContextCompat.checkSelfPermission(TransitCheckApplication.getInstance().getApplicationContext(),
                            Manifest.permission.READ_PHONE_STATE);

                    //Verify if the READ_PHONE_STATE permission has already been granted
                    if (permStatus == PackageManager.PERMISSION_GRANTED) {
                        serialNo = Build.getSerial();
                    }
                }

            } else {
                serialNo = Build.SERIAL;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(LOG_TAG, e.getMessage());
        }

        return serialNo;
    }


    /**
     * Returns the Android ID.
     *
     * @return the Android ID, or N/A when it can't be read.
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidId() {
        String deprecated_androidId = "N/A";
        try {
            // Read through the application's content resolver; an exception leaves the N/A
            // fallback.
            deprecated_androidId = android.provider.Settings
                    .Secure
                    .getString(TransitCheckApplication.getInstance()
                                    .getContentResolver(),
                            android.provider.Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(LOG_TAG, e.getMessage());
        }

        return deprecated_androidId;
    }


    /**
     * Returns the version of the application
     *
     * @return the version name, or 0.0.0 when it can't be read.
     */
    public static String getAppVersion() {
        // Kept as 0.0.0 if the package lookup throws; otherwise versionName is returned as the
        // package manager reports it.
        String version = "0.0.0";
        final Context cxt = TransitCheckApplication.getInstance().getApplicationContext();
        try {
            PackageInfo pInfo = cxt.getPackageManager().getPackageInfo(cxt.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(LOG_TAG, e.getMessage());
        }
        return version;
    }

}
