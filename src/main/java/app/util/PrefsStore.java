/*
 * Thin static wrappers over two SharedPreferences stores reached through the application
 * singleton. Most keys go to the default preferences. The vehicle id goes to a separate "pref"
 * file opened with mode 4 (Context.MODE_MULTI_PROCESS). The getString and remove methods simply
 * delegate to their "2" versions.
 */
package app.util;

import android.preference.PreferenceManager;

import app.core.TransitCheckApplication;

public class PrefsStore {

    private static final String TAG = "t";

    public static int getInt2(String key, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(TransitCheckApplication.getInstance().getApplicationContext()).getInt(key, defValue);
    }

    public static int getVehicleId() {
        // Returns -1 when no vehicle id has been stored yet, so callers can tell the unset case
        // apart.
        return TransitCheckApplication.getInstance().getSharedPreferences("pref", 4).getInt("VEHICLE_ID", -1);
    }

    public static String getString2(String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(TransitCheckApplication.getInstance().getApplicationContext()).getString(key, defValue);
    }

    public static void remove2(String key) {
        PreferenceManager.getDefaultSharedPreferences(TransitCheckApplication.getInstance().getApplicationContext()).edit().remove(key).apply();
    }

    public static boolean putInt2(String key, int value) {
        // apply() writes in the background and reports no outcome, so this method always logs and
        // returns true.
        PreferenceManager.getDefaultSharedPreferences(TransitCheckApplication.getInstance().getApplicationContext()).edit().putInt(key, value).apply();
        Logger.logStoreResultText(TAG, Boolean.valueOf(true), key + " " + value);
        return true;
    }

    public static void setVehicleId(int vehicleId) {
        TransitCheckApplication.getInstance().getSharedPreferences("pref", 4).edit().putInt("VEHICLE_ID", vehicleId).apply();
    }

    public static boolean putString2(String key, String value) {
        // commit() writes synchronously and returns whether the write succeeded. That real result
        // is what gets logged and returned, unlike putInt2.
        boolean commit = PreferenceManager.getDefaultSharedPreferences(TransitCheckApplication.getInstance().getApplicationContext()).edit().putString(key, value).commit();
        Logger.logStoreResultText(TAG, commit, key + " " + value);
        return commit;
    }

    public static String getString(String key, String defValue) {
        return getString2(key, defValue);
    }

    public static void remove(String key) {
        remove2(key);
    }
}
