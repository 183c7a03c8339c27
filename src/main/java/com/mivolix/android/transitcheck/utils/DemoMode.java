/*
 * Switches demo mode on and off by storing DEMO_MODE as "1" or "0" in ConfigStore and by managing
 * recurring tasks of type 37 in the app session's scheduler. enableIfConfigured calls
 * enableDemoMode only when the stored flag is already "1". enableDemoMode schedules a task with
 * REBUILD_VC set only when no task of that type exists. disableDemoMode passes all tasks of that
 * type to cancelRecurring. Each change is confirmed with a short toast.
 */
package com.mivolix.android.transitcheck.utils;

import android.os.Bundle;
import android.widget.Toast;

import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.services.TaskFactory;

import app.core.TransitCheckApplication;
import app.database.ConfigStore;
import app.scheduler.TaskScheduler;
import app.util.Logger;

import java.util.ArrayList;

public class DemoMode {
    private static final String TAG = "c";



    public static void enableIfConfigured() {
        ConfigStore configStore = new ConfigStore();

        if(configStore.getValue("DEMO_MODE").equals("1")) {
            enableDemoMode();
        }
    }

    // This will turn on demo mode and, if none is scheduled yet, start a recurring version number task.
    public static void enableDemoMode() {
        ConfigStore configStore = new ConfigStore();

        TaskScheduler session = AppReve.getInstance2().getAppSession();
        ArrayList<TaskScheduler.RecurringTask> demoTasks = session.getRecurringTasksOfType(37);

        // The flag is written before scheduling, so it stays "1" even if scheduling the task
        // fails.
        configStore.setOption("DEMO_MODE", "1");

        // Checking for an existing type-37 task keeps repeated calls from scheduling a second
        // copy. When one exists, only the toast is shown.
        if(demoTasks.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("REBUILD_VC", true);

            if(!session.scheduleRecurring(TaskFactory.createTask(37, bundle), 5L, 5L)) {
                Logger.logWarning(TAG, "UNABLE TO START RECURRING DEMO VERSION NUMBER TASK");
                Toast.makeText(TransitCheckApplication.getInstance().getBaseContext(), "Unable to start Developer Mode Enabled", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(TransitCheckApplication.getInstance().getBaseContext(), "Demo Mode Enabled", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(TransitCheckApplication.getInstance().getBaseContext(), "Demo Mode Enabled", Toast.LENGTH_SHORT).show();
        }
    }

    public static void disableDemoMode() {
        TaskScheduler session = AppReve.getInstance2().getAppSession();
        ArrayList<TaskScheduler.RecurringTask> demoTasks = session.getRecurringTasksOfType(37);

        session.cancelRecurring(demoTasks);

        new ConfigStore().setOption("DEMO_MODE", "0");
        Toast.makeText(TransitCheckApplication.getInstance().getBaseContext(), "Demo Mode Disabled", Toast.LENGTH_SHORT).show();
    }
}
