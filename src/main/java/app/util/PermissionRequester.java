/*
 * Asks the user for a fixed set of runtime permissions and reacts to the answer.
 * requestMissingPermissions collects only the permissions that are not yet granted and requests
 * them together under request code 999. The owning Activity must forward its
 * onRequestPermissionsResult to this class's method of the same name, which matches that code. If
 * anything was denied, it shows a dialog listing the denied permissions, and the dialog's confirm
 * callback starts the request again.
 */
package app.util;

import android.app.Activity;

import androidx.core.content.ContextCompat;

import app.core.TransitCheckApplication;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.core.ui.e.OptionDialog;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequester {

    private static final String TAG = "s";
    /**
     * The activity that issues the request and hosts the dialog. The grant check itself uses the
     * application context instead.
     */
    private Activity activity;

    public PermissionRequester(Activity activity) {
        this.activity = activity;
    }

    private void addIfNotGranted(List<String> list, String permission) {
        // A result of 0 is PackageManager.PERMISSION_GRANTED. Anything else, including a denial,
        // counts as missing.
        if (ContextCompat.checkSelfPermission(TransitCheckApplication.getInstance().getApplicationContext(), permission) != 0) {
            list.add(permission);
        }
    }

    public void requestMissingPermissions() {
        List arrayList = new ArrayList();
        addIfNotGranted(arrayList, "android.permission.ACCESS_NETWORK_STATE");
        addIfNotGranted(arrayList, "android.permission.ACCESS_WIFI_STATE");
        addIfNotGranted(arrayList, "android.permission.INTERNET");
        addIfNotGranted(arrayList, "android.permission.ACCESS_FINE_LOCATION");
        addIfNotGranted(arrayList, "android.permission.BLUETOOTH");
        addIfNotGranted(arrayList, "android.permission.BLUETOOTH_ADMIN");
        addIfNotGranted(arrayList, "android.permission.WRITE_EXTERNAL_STORAGE");
        addIfNotGranted(arrayList, "android.permission.READ_PHONE_STATE");
        addIfNotGranted(arrayList, "android.permission.RECEIVE_BOOT_COMPLETED");
        addIfNotGranted(arrayList, "android.permission.CAMERA");
        addIfNotGranted(arrayList, "android.permission.RECORD_AUDIO");
        try {
            // Skips the system call entirely when every permission is already granted.
            // Activity.requestPermissions needs API 23, and any exception is reported to
            // Crashlytics instead of crashing.
            if (arrayList.size() > 0) {
                this.activity.requestPermissions((String[]) arrayList.toArray(new String[0]), 999);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logError(TAG, e.getMessage());
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 999 must match the code used in requestMissingPermissions. Results for other request
        // codes are ignored.
        if (requestCode == 999) {
            StringBuilder builder = new StringBuilder();
            // An empty grantResults, as happens when the request is interrupted, shows no dialog.
            // The arrays are indexed in parallel, so permissions[i] names the result at
            // grantResults[i].
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != 0) {
                        builder.append("\n");
                        builder.append(permissions[i]);
                    }
                }
                // The dialog is built with an empty title and message and a value of -1, then
                // filled in only if something was denied.
                OptionDialog optionDialog = new OptionDialog(new OptionDialog.OptionListener() {
                    @Override
                    public void onConfirmed(Integer value) {
                        requestMissingPermissions();
                    }

                    @Override
                    public void onCancelled(Integer value) {
                    }
                }, activity, "", "", Integer.valueOf(-1));
                optionDialog.setHasButtons(Boolean.valueOf(false));
                // With only CAMERA denied, for example, the message becomes "Permissions Not
                // Granted:" followed by a newline and android.permission.CAMERA. If everything was
                // granted, the dialog is built but never shown.
                if (builder.length() > 0) {
                    optionDialog.setTitle("UNABLE TO PROCEED");
                    optionDialog.setMessage("Permissions Not Granted:" + builder);
                    optionDialog.show();
                }
            }
        }
    }
}
