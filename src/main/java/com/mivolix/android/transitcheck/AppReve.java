package com.mivolix.android.transitcheck;

import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.commands.DuplicateTaskGuard;
import com.mivolix.android.transitcheck.inspection.DbSchemaUpgrader;
import com.mivolix.android.transitcheck.receivers.ReceiverOnNetworkChange;
import com.mivolix.android.transitcheck.services.TaskFactory;

import app.core.TransitCheckApplication;
import app.scheduler.TaskScheduler;
import app.task.Task;
import app.util.Logger;
import app.sync.TaskGuard;

import java.util.concurrent.Semaphore;

/**
 * Application entry point. onCreate wires the scheduler policies, schema upgrade, network
 * receiver, start-up task and event bus listeners in that order.
 */
public class AppReve extends TransitCheckApplication {

    //application instance, set in onCreate
    private static AppReve instance2;

    private static final String logTag = AppReve.class.getSimpleName();

    /**
     * One permit, so at most one holder at a time.
     */
    public static final Semaphore mutex = new Semaphore(1);


    //provides the application instance outside of the class
    public static synchronized AppReve getInstance2() {
        // Null until onCreate has run.
        return instance2;
    }

    public static AppReve getApp() { return getInstance2(); }

    @Override
    public void onCreate(){

        super.onCreate();
        // Set before the listeners below are created, because MenuActionHandler reaches the app
        // through getInstance2().
        instance2 = this;

        //initiates handling of uncaught exceptions
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        //installs this app's policies on the shared task scheduler
        DuplicateTaskGuard checkCast = new DuplicateTaskGuard(TransitCheckApplication.appSession);
        TaskGuard sendCast = new TaskGuard(TransitCheckApplication.appSession);
        // Policies are installed before scheduleStartup, so the start-up task is already subject
        // to them.
        TransitCheckApplication.appSession.setCheckPolicy(checkCast);
        TransitCheckApplication.appSession.setFormsPolicy(sendCast);

        //checks for upgraded schema
        DbSchemaUpgrader.getInstance().upgradeDbs();

        //begins network event receiving
        IntentFilter networkIntentFilter;
        ReceiverOnNetworkChange receiver = new ReceiverOnNetworkChange();

        // From API 24, manifest-declared receivers no longer get CONNECTIVITY_CHANGE, so it is
        // registered at runtime. Below 24 nothing is registered here.
        if(Build.VERSION.SDK_INT >= 24) {
            networkIntentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(receiver, networkIntentFilter);
        }

        //schedules the start-up task
        scheduleStartup();

        //attaches event bus listener for incoming click events from drawer
        new MenuActionHandler();

        //attaches event bus listener for incoming click events from inspection
        messageForwarder = new MessageForwarder();

    }

    private Thread.UncaughtExceptionHandler previousExceptionHandler;
    /**
     * Runs on the thread that threw. It records the throwable, logs it, sleeps 2000 ms and ends
     * the process with exit status 2.
     */
    private final Thread.UncaughtExceptionHandler crashHandler =  new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread th, Throwable throwable){

            // Recorded before the local log and the sleep, so the report is queued before the
            // process ends.
            FirebaseCrashlytics.getInstance().recordException(throwable);

            Logger.logFatalDetail(AppReve.logTag + " uncaughtException", throwable.getMessage(), Logger.formatStackTrace(throwable.getStackTrace()));

            //waits 2 seconds before exiting
            SystemClock.sleep(2000);

            System.exit(2);
            previousExceptionHandler.uncaughtException(th, throwable);

        }
    };

    /**
     * Null until onCreate constructs it.
     */
    private MessageForwarder messageForwarder;

    public MessageForwarder getMessageForwarder(){ return messageForwarder; }

    /**
     * Schedules the start-up task (START_REASON 0) on the TRANSIT_CHECK scheduler after a delay of 5.
     */
    private synchronized void scheduleStartup() {

        Task initTask;
        TaskScheduler scheduler;
        Bundle scheduleBundle;

        // Passed as START_REASON; 0 marks the launch-time start.
        int startReason = 0;

        scheduleBundle = new Bundle();
        scheduleBundle.putInt("START_REASON", startReason);

        // Task type 99 is built from the bundle by TaskFactory.
        initTask = TaskFactory.createTask(99, scheduleBundle);

        scheduler = TransitCheckApplication.appSession;
        // The delay unit is whatever scheduleDelayed uses; 5L is passed as is.
        scheduler.scheduleDelayed(initTask, 5L, TaskScheduler.ScheduleMode.TRANSIT_CHECK);

    }

}
