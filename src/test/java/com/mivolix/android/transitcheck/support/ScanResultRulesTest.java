package com.mivolix.android.transitcheck.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.activities.ActivityVehicleSelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import testsupport.AppTestRunner;

/** The rules a scan result passes through before it reaches the asset field. */
@RunWith(AppTestRunner.class)
public class ScanResultRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityVehicleSelector selector() {
        return Robolectric.buildActivity(ActivityVehicleSelector.class, new Intent(app, ActivityVehicleSelector.class)
                .putExtra("VEHICLE SELECTOR TYPE", ActivityVehicleSelector.SELECTOR_STAFF).putExtra("USER", 101)).setup().get();
    }

    @Test
    public void cancelledAndTimedOutScansGiveNothingAndLabelsAreCleaned() {
        ActivityVehicleSelector selector = selector();
        BarcodeScanner scanner = ReflectionHelpers.getField(selector, "presenter");
        EditText asset = selector.findViewById(R.id.etBus);
        scanner.onDataReady("\u0002T-1402\r\n\ufffd");
        assertEquals("T-1402", asset.getText().toString());
        for (String nothing : new String[]{"Time out", "User canceled", "Staff canceled"}) {
            asset.setText("1402");
            scanner.onDataReady(nothing);
            assertEquals(nothing, "", asset.getText().toString());
        }
    }

    @Test
    public void theScanModeFollowsWhatTheTabletHas() {
        Activity bare = selector();
        bare.findViewById(R.id.bScan).performClick();
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title_tv)).getText().toString().contains("NO SCANNER"));

        PackageInfo zxing = new PackageInfo();
        zxing.packageName = "com.google.zxing.client.android";
        shadowOf(app.getPackageManager()).installPackage(zxing);
        ActivityVehicleSelector selector = selector();
        EditText asset = selector.findViewById(R.id.etBus);
        selector.findViewById(R.id.bScan).performClick();
        IntentForResult scan = shadowOf(selector).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        shadowOf(selector).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "2210"));
        assertEquals("2210", asset.getText().toString());
        selector.onActivityResult(11, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "9999"));
        assertEquals("not a scan", "2210", asset.getText().toString());
        shadowOf(selector).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals("", asset.getText().toString());
    }
}
