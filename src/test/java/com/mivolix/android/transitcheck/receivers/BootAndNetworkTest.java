package com.mivolix.android.transitcheck.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.Inspection;
import com.mivolix.android.transitcheck.services.ServiceGps;

import app.database.ConfigStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import portal.PortalServer;
import testsupport.AppTestRunner;
import testsupport.Services;
import testsupport.Tablet;

/** What the tablet starts when it boots (AutoStartReceiver) and when the network comes back (ReceiverOnNetworkChange). */
@RunWith(AppTestRunner.class)
public class BootAndNetworkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void firstSync() {
        new Tablet().register();
        Tablet.await("the first sync", () -> PortalServer.received("/api/commands/1001").size() == 1
                && AppReve.getInstance2().getAppSession().getRecurringTasks(99).size() == 1
                && AppReve.getInstance2().getAppSession().getImmediateTasksOfTypes(19).isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The system's boot broadcast; the services it started and the broadcasts it sent. */
    private List<String> boot() {
        while (shadowOf(app).getNextStartedService() != null) ;
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Tablet.idle();
        List<String> started = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            started.add(i.getAction());
        }
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            started.add(i.getComponent().getClassName().replaceAll(".*\\.", "") + " " + i.getAction());
        }
        return started;
    }

    @Test
    public void bootStartsWhatWasOn() {
        firstSync();
        // GPS and the USB card reader off: only the companion app hears of the boot
        assertEquals(List.of(Intent.ACTION_BOOT_COMPLETED, "com.mivolix.android.perform.TransitCheckReceiver"), boot());

        new ConfigStore().setGpsEnabled(true);
        new ConfigStore().setUsbNfcReaderEnabled(true);
        List<String> started = boot();
        assertTrue(started.toString(), started.contains("com.mivolix.android.perform.TransitCheckReceiver"));
        assertTrue(started.toString(), started.contains("ServiceGps START"));
        assertTrue(started.toString(), started.contains("USBReaderService START"));

        // the GPS service runs and its fixes are uploaded
        Services.next(ServiceGps.class, "START");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(44.95);
        here.setLongitude(-93.1);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Tablet.await("the fix uploaded", () -> PortalServer.posts("gps-log").stream()
                .anyMatch(p -> p.json.optJSONArray("GPS_LOG").optJSONObject(0).optDouble("LAT") == 44.95));
    }

    @Test
    public void networkBackSendsTheInspectionFinishedOffline() throws Exception {
        firstSync();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Tablet.idle();
        // an inspection finished while offline waits for the network
        Inspection offline = new Inspection(AppReve.getInstance2().getBackupDatabase());
        offline.create(101, 201);
        offline.setTemplateUsed(301);
        offline.setStateAndUpdateEndTime(Inspection.STATE_IN_PROGRESS);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Tablet.idle();
        Thread.sleep(1000);
        assertEquals(0, PortalServer.received("/api/inspections").size());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Tablet.await("the inspection sent", () -> PortalServer.received("/api/inspections").size() == 1);
        assertEquals("201", PortalServer.received("/api/inspections").get(0).json.optString("VEHICLE_ID"));
    }
}
