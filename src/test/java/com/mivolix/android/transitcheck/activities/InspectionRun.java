package com.mivolix.android.transitcheck.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import testsupport.CameraDevice;
import testsupport.InspectionStart;
import testsupport.Tablet;

/** (helper-13) The tablet an inspection runs on, and the user's steps on ActivityInspection's items. */
final class InspectionRun {
    final Tablet tablet = new Tablet();
    ActivityInspection screen;

    /** Network up, camera with a flash, a barcode-scanner app, signed in as jdoe on asset 1402, template picked. */
    InspectionRun(String template) {
        this();
        signIn();
        screen = InspectionStart.begin(tablet, template);
    }

    /** The tablet online, with its camera and scanner app, registered; at the login screen. */
    InspectionRun() {
        Context app = RuntimeEnvironment.getApplication();
        // Android names the app's process after its package (WorkManager runs work only there).
        app.getApplicationInfo().processName = app.getPackageName();
        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(net).setNetworkCapabilities(net.getActiveNetwork(), online);
        CameraDevice.addBackCamera2();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        PackageInfo scanner = new PackageInfo();
        scanner.packageName = "com.google.zxing.client.android";
        shadowOf(app.getPackageManager()).installPackage(scanner);
        tablet.register();
    }

    /** jdoe signs in and picks asset 1402: the staff menu. */
    void signIn() {
        tablet.signIn("jdoe", "1234");
        tablet.pickVehicle("1402");
    }

    void gpsFix(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Tablet.idle();
    }

    String header() {
        return ((TextView) screen.findViewById(R.id.tvTestHeader)).getText().toString();
    }

    /** Types into the item's field and presses the keyboard's Done; the toast it raised, or null. */
    String type(String value) {
        ShadowToast.reset();
        EditText field = screen.findViewById(R.id.etValue);
        field.setText(value);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Tablet.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    void slide(int steps) {
        ((SeekBar) screen.findViewById(R.id.seekBar)).setProgress(steps);
        tap("CONFIRM");
    }

    void tap(String text) {
        View view = InspectionStart.find(screen.getWindow().getDecorView(),
                v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        view.performClick();
        Tablet.idle();
    }

    void comment(String note) {
        ((EditText) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_input_edittext)).setText(note);
        Tablet.dialogButton(R.id.single_confirm_btn);
    }

    /** Answers the screen the inspection started, if it is `what` (class or action): the camera's picture, or the scanner's text. */
    boolean answer(String what, String scanned) throws IOException {
        Intent started = Tablet.peekNext(screen);
        if (started == null || !what.equals(started.getComponent() == null
                ? started.getAction() : started.getComponent().getClassName())) {
            return false;
        }
        shadowOf(screen).getNextStartedActivity();
        Intent result = new Intent();
        if (scanned != null) {
            result.putExtra("SCAN_RESULT", scanned);
        } else {
            try (FileOutputStream out = new FileOutputStream(started.getStringExtra("VIDEO_FILE_PATH"))) {
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, result);
        Tablet.idle();
        return true;
    }

    /** PRE-TRIP's items answered as a passing inspection, up to the signature screen. */
    void passPreTrip() throws IOException {
        type("48500");
        slide(10);
        type("8");
        tap("PASS");
        tap("HEADLIGHTS");
        tap("NEXT");
        tap("SCAN");
        answer("com.google.zxing.client.android.SCAN", "FE-1402-2026");
        type("0");
        answer("com.mivolix.android.transitcheck.cameras.camera2.Camera2Activity", null);
        type("OK");
        answer("com.mivolix.android.transitcheck.cameras.camera2.Camera2Activity", null);
    }
}
