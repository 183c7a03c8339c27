package com.mivolix.android.transitcheck.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.RecurringTask;

import app.cache.delta.DeltaHelper;
import app.core.TransitCheckApplication;
import app.database.ConfigStore;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import portal.PortalServer;
import testsupport.AppTestRunner;
import testsupport.Background;
import testsupport.Tablet;

/** Commands queued at the portal are fetched (19), stored and run by CommandScheduler, and acknowledged (20). */
@RunWith(AppTestRunner.class)
public class CommandSchedulerTest {

    private static String now(long plusMillis) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + plusMillis));
    }

    /** The acknowledgements the portal received for a command, e.g. "0,2" (received, done) or "0,3 message". */
    private static String acks(long queueId) {
        try {
            JSONArray commands = PortalServer.data().getJSONArray("COMMANDS");
            for (int i = 0; i < commands.length(); i++) {
                JSONObject c = commands.getJSONObject(i);
                if (c.getLong("COMMAND_QUEUE_ID") == queueId) {
                    StringBuilder flags = new StringBuilder();
                    for (int a = 0; a < c.getJSONArray("ACKS").length(); a++) {
                        flags.append(a > 0 ? "," : "").append(c.getJSONArray("ACKS").getJSONObject(a).getInt("ACK_FLG"));
                        String message = c.getJSONArray("ACKS").getJSONObject(a).getString("MESSAGE");
                        flags.append(message.isEmpty() ? "" : " " + message);
                    }
                    return flags.toString();
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Requests of exactly this path, or under it when it ends with '/'. */
    private static long requests(String path) {
        return PortalServer.received(path).stream().filter(r -> path.endsWith("/") || r.path.equals(path)).count();
    }

    /** "0" (received) and the expected result, each sent by its own task (so in either order). */
    private static void awaitAcks(long queueId, String result) {
        try {
            Tablet.await("command " + queueId + " acknowledged " + result, () -> acks(queueId) != null
                    && ("," + acks(queueId) + ",").contains(",0,") && ("," + acks(queueId) + ",").contains("," + result + ","));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", acks: " + acks(queueId), e);
        }
    }

    /** A registered tablet whose first command fetch is over (a fetch still running keeps the next one out). */
    private static void register() {
        new Tablet().register();
        Tablet.await("the first command fetch", () -> PortalServer.received("/api/commands/1001").size() == 1
                && AppReve.getInstance2().getAppSession().getRecurringTasks(99).size() == 1
                && AppReve.getInstance2().getAppSession().getImmediateTasksOfTypes(19).isEmpty());
    }

    @Test
    public void portalCommandsRunAndAreAcknowledged() throws Exception {
        register();
        long logLevel = PortalServer.queueCommand(15, 3, 8, "2");
        long gpsInterval = PortalServer.queueCommand(16, 2, 2, "30");
        long period = PortalServer.queueCommand(17, 2, 10, "10");
        long longPolling = PortalServer.queueCommand(15, 4, 7, "1");
        long images = PortalServer.queueCommand(22, 1, 7, now(0));
        long vehicles = PortalServer.queueCommand(11, 1, 7, now(0));
        long staff = PortalServer.queueCommand(12, 1, 7, now(0));
        long templates = PortalServer.queueCommand(10, 1, 7, now(0));
        long delta = PortalServer.queueCommand(18, 1, 7, now(0));
        long logs = PortalServer.queueCommand(9, 2, 1, "1");
        String[] reloads = {"/api/images", "/api/vehicles", "/api/staff", "/api/templates", "/api/delta/"};
        long[] before = new long[reloads.length];
        for (int i = 0; i < reloads.length; i++) {
            before[i] = requests(reloads[i]);
        }
        Background.nextRecurringRun();
        for (long id : new long[]{logLevel, gpsInterval, period, longPolling, images, vehicles, staff, templates, delta, logs}) {
            awaitAcks(id, "2");
        }
        ConfigStore config = new ConfigStore();
        assertEquals(2, (int) config.getCurrentLogLevel());
        assertEquals(30, (int) config.getGpsInterval());
        assertEquals("1", config.getValue("LONGPOLLING"));
        assertEquals(1, AppReve.getInstance2().getAppSession().getRecurringTasks(19).size());
        assertEquals(1, AppReve.getInstance2().getAppSession().getRecurringTasks(99).size());
        assertEquals(600L, (long) RecurringTask.getByTaskId(AppReve.getInstance2().getDatabase(), 99).getPeriod());
        for (int i = 0; i < reloads.length; i++) {
            assertTrue(reloads[i], requests(reloads[i]) > before[i]);
        }
        assertTrue(PortalServer.posts("device-logs").size() > 0);
    }

    @Test
    public void commandTableRules() throws Exception {
        register();
        Thread failed = new Thread(() -> DeltaHelper.recordFailedDelta(999, -1, 1, false));
        failed.start();
        failed.join();
        Properties build = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/com/android/tools/test_config.properties")) {
            build.load(in);
        }
        // this build's own package (same versionCode as the one installed)
        PortalServer.putFile("transitcheck.apk", Files.readAllBytes(Paths.get(build.getProperty("android_resource_apk"))));

        long unknownNoun = PortalServer.queueCommand(99, 1, 1, "1");
        long wrongVerb = PortalServer.queueCommand(1, 1, 7, now(0));
        long later = PortalServer.queueCommand(18, 1, 7, now(120000));
        long interval = PortalServer.queueCommand(16, 2, 2, "500");
        long level = PortalServer.queueCommand(15, 3, 8, "9");
        long reset = PortalServer.queueCommand(21, 8, 7, now(0));
        long download = PortalServer.queueCommand(19, 2, 11, PortalServer.baseUrl() + "/files/transitcheck.apk");
        Background.nextRecurringRun();
        awaitAcks(unknownNoun, "3 Unknown command noun");
        awaitAcks(wrongVerb, "3 Invalid Verb or Adjective");
        awaitAcks(interval, "2");
        awaitAcks(level, "2");
        awaitAcks(reset, "2");
        awaitAcks(download, "2");
        // an ATTIME two minutes ahead waits in the scheduler
        assertEquals("0", acks(later));
        assertEquals(1, AppReve.getInstance2().getAppSession().getImmediateTasksOfTypes(23).size());
        // values are held to their ranges; the GPS interval leaves the TaskMaster period alone
        ConfigStore config = new ConfigStore();
        assertEquals(120, (int) config.getGpsInterval());
        assertEquals(5, (int) config.getCurrentLogLevel());
        assertEquals(300L, (long) RecurringTask.getByTaskId(AppReve.getInstance2().getDatabase(), 99).getPeriod());
        assertEquals(0, (int) Background.offMain(() -> TransitCheckApplication.getInstance().getAppDatabase()
                .getFailedDeltaDao().getAll().size()));

        // the downloaded package is not newer than the installed one: not installed
        long install = PortalServer.queueCommand(20, 2, 12, "transitcheck.apk");
        Background.nextRecurringRun();
        awaitAcks(install, "3 apk version < current version");
    }
}
