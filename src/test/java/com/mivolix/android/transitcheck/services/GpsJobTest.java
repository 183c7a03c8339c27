package com.mivolix.android.transitcheck.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.GpsPoint;

import app.database.ConfigStore;
import app.util.RefreshThrottle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import portal.PortalServer;
import testsupport.AppTestRunner;
import testsupport.Background;
import testsupport.FusedLocation;
import testsupport.JobWork;
import testsupport.PlayServices;
import testsupport.Services;
import testsupport.Tablet;

/** GPS tracking (21), the one-shot location (9) from a command or a push message, and the time drift check (32). */
@RunWith(AppTestRunner.class)
@Config(shadows = JobWork.class)
public class GpsJobTest {

    private static long command(int noun, int verb) throws Exception {
        return PortalServer.queueCommand(noun, verb, 7, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
    }

    /** The portal got this acknowledgement flag for the command (2: done). */
    static boolean acked(long queueId, int flag) {
        try {
            JSONArray commands = PortalServer.data().getJSONArray("COMMANDS");
            for (int i = 0; i < commands.length(); i++) {
                if (commands.getJSONObject(i).getLong("COMMAND_QUEUE_ID") == queueId) {
                    return commands.getJSONObject(i).getJSONArray("ACKS").toString().contains("\"ACK_FLG\":" + flag);
                }
            }
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void fix(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setAccuracy(4f);
        here.setTime(System.currentTimeMillis());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Tablet.idle();
    }

    /** The one-shot jobs enqueued (waiting for one, or for one a command asked), each run by the service as the system does. */
    private static void runOneShots(boolean command) {
        List<Intent> jobs = new ArrayList<>();
        Tablet.await("a one-shot job", () -> jobs.addAll(JobWork.take(ServiceGpsOneShotOreo.class))
                | jobs.stream().anyMatch(w -> !command || w.hasExtra("queue_id")));
        for (Intent work : jobs) {
            ServiceController.of(new ServiceGpsOneShotOreo(), work).create().get().onHandleWork(work);
        }
    }

    private static boolean gpsLogHas(double latitude) {
        return PortalServer.posts("gps-log").stream().anyMatch(p -> p.json.optJSONArray("GPS_LOG") != null
                && p.json.optJSONArray("GPS_LOG").optJSONObject(0).optDouble("LAT") == latitude);
    }

    /** A one-shot fix posted (9) at this latitude, for a command (its id) or not (-1). */
    private static boolean oneShotSent(double latitude, boolean command) {
        return PortalServer.posts("gps").stream().anyMatch(p -> p.json.optDouble("LAT") == latitude
                && p.json.optLong("Q") > 0 == command && p.json.optString("T").length() == 14);
    }

    private static Tablet registered() {
        JobWork.take(ServiceGpsOneShotOreo.class);
        Tablet tablet = new Tablet();
        tablet.register();
        // the first command fetch over (one still running keeps the next one out)
        Tablet.await("the first sync", () -> PortalServer.received("/api/commands/1001").size() == 1
                && AppReve.getInstance2().getAppSession().getRecurringTasks(99).size() == 1
                && AppReve.getInstance2().getAppSession().getImmediateTasksOfTypes(19).isEmpty());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return tablet;
    }

    @Test
    public void gpsCommandsWithoutPlayServices() throws Exception {
        registered();
        long start = command(2, 6);
        long oneShot = command(1, 7);
        Background.nextRecurringRun();
        Services.next(ServiceGps.class, "START");
        runOneShots(true);
        fix(44.9778, -93.265);
        // the tracked fix is uploaded and leaves the table; the one-shot is posted on its own
        Tablet.await("the fix uploaded", () -> gpsLogHas(44.9778));
        // the fetch and the same run's pending-command pass may both dispatch a new command: one or two one-shots
        Tablet.await("the one-shot sent", () -> oneShotSent(44.9778, true));
        Tablet.await("both commands done", () -> acked(start, 2) && acked(oneShot, 2));
        Tablet.await("the points removed", () -> Background.offMain(() -> GpsPoint.getAll(AppReve.getInstance2().getGpsDatabase()) == null));
        assertTrue(new ConfigStore().getGpsRunning());

        // the user switches the GPS off: the service is told to stop; so does the portal's stop command
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Tablet.idle();
        Services.next(ServiceGps.class, "STOP");
        assertFalse(new ConfigStore().getGpsRunning());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        long stop = command(2, 5);
        Background.nextRecurringRun();
        Services.next(ServiceGps.class, "STOP");
        Tablet.await("stop acknowledged", () -> acked(stop, 2));
        assertFalse(new ConfigStore().getGpsRunning());
        fix(45.0, -93.0);
        Thread.sleep(500);
        assertFalse(gpsLogHas(45.0));
    }

    @Test
    @Config(shadows = {PlayServices.class, FusedLocation.class, JobWork.class})
    public void fusedTrackingPushOneShotAndTimeDrift() throws Exception {
        registered();
        // the first recurring run asked a fix for the drift check (none done yet)
        assertTrue(Background.offMain(() -> RefreshThrottle.isStale(2)));
        runOneShots(false);
        fix(44.9778, -93.265);
        Tablet.await("the drift check", () -> !PortalServer.received("/api/time/44.9778/-93.265").isEmpty()
                && !Background.offMain(() -> RefreshThrottle.isStale(2)));

        long start = command(2, 6);
        Background.nextRecurringRun();
        Services.next(ServiceFusedGPS.class, "START");
        Tablet.await("start acknowledged", () -> acked(start, 2));
        fix(44.98, -93.27);
        Tablet.await("the fused fix uploaded", () -> gpsLogHas(44.98));

        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "portal");
        ServiceController.of(new FCMMessagingService(), push).create().startCommand(0, 1);
        runOneShots(false);
        fix(44.99, -93.28);
        Tablet.await("the pushed one-shot sent", () -> oneShotSent(44.99, false));
    }
}
