package com.mivolix.android.transitcheck.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.services.TaskFactory;
import com.mivolix.core.activity.ActivityLogList;

import app.core.TransitCheckApplication;
import app.database.ConfigStore;
import app.database.LogEntry;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;

import portal.PortalServer;
import testsupport.AppTestRunner;
import testsupport.Background;
import testsupport.Tablet;
import testsupport.Tiles;

/** What the app logs in the background is listed on the device log screen and uploaded (task 18). */
@RunWith(AppTestRunner.class)
public class DeviceLogsTest {

    private static boolean uploaded(String message) {
        return PortalServer.posts("device-logs").stream().anyMatch(p -> {
            JSONArray logs = p.json.optJSONArray("DEVICE_LOG");
            return logs != null && logs.toString().contains(message);
        });
    }

    private static boolean stored(String message) {
        return Background.offMain(() -> {
            LogEntry[] rows = LogEntry.getAll(TransitCheckApplication.getInstance().getTempDatabase());
            for (int i = 0; rows != null && i < rows.length; i++) {
                if (rows[i].getMessage().contains(message)) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Settings' "Device log" row, tapped as the user does. */
    private static Activity openLog(Activity settings) {
        RecyclerView list = ((FragmentActivity) settings).getSupportFragmentManager().getFragments().get(0)
                .getView().findViewById(androidx.preference.R.id.recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("Device log".contentEquals(((TextView) list.getChildAt(i).findViewById(android.R.id.title)).getText())) {
                list.getChildAt(i).performClick();
                Tablet.idle();
                return Tablet.follow(settings);
            }
        }
        throw new AssertionError("no Device log row");
    }

    @Test
    public void backgroundWarningListedThenUploaded() throws Exception {
        Tablet tablet = new Tablet();
        tablet.register();
        tablet.signIn("jdoe", "1234");
        Activity menu = tablet.pickVehicle("1402");
        Tablet.await("the first sync", () -> PortalServer.received("/api/commands/1001").size() == 1
                && AppReve.getInstance2().getAppSession().getRecurringTasks(99).size() == 1
                && AppReve.getInstance2().getAppSession().getImmediateTasksOfTypes(19).isEmpty());
        // the portal sends a command this app version does not know; the command fetch (19) logs it
        long unknown = PortalServer.queueCommand(99, 1, 1, "1");
        poll();
        String warning = "Invalid command noun provided for portal id: " + unknown;
        assertTrue(stored(warning));

        Activity log = openLog(Tiles.open(Tiles.open(menu, "ADMIN"), "SETTINGS"));
        assertEquals(ActivityLogList.class, log.getClass());
        ListView list = log.findViewById(R.id.LIST_VIEW);
        ListAdapter rows = list.getAdapter();
        boolean shown = false;
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            shown |= ((TextView) row.findViewById(R.id.message)).getText().toString().endsWith(warning)
                    && ((TextView) row.findViewById(R.id.tag)).getText().length() > 0
                    && ((TextView) row.findViewById(R.id.date)).getText().toString().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d");
        }
        assertTrue("the warning is listed with its tag and time", shown);

        Background.nextRecurringRun();
        Tablet.await("the warning uploaded and removed", () -> uploaded(warning) && !stored(warning));
        assertEquals("1001", PortalServer.posts("device-logs").get(0).json.optString("DEVICE_ID"));

        // the portal raises the log level to 5 (fatal only): the same warning is no longer kept
        PortalServer.queueCommand(15, 3, 8, "5");
        poll();
        Tablet.await("the new level", () -> new ConfigStore().getCurrentLogLevel() == 5);
        long again = PortalServer.queueCommand(99, 1, 1, "1");
        poll();
        assertFalse(stored("Invalid command noun provided for portal id: " + again));
    }

    /** The command fetch (19), as long polling runs it. */
    private static void poll() throws InterruptedException {
        Thread poll = new Thread(TaskFactory.createTask(19, new Bundle()));
        poll.start();
        poll.join();
    }
}
