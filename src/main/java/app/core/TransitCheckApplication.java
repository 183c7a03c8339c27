package app.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.appcompat.app.e_2;
import androidx.room.i_2;
import androidx.room.j_2;

import app.database.DatabaseHelper;
import app.scheduler.TaskScheduler;
import com.mivolix.core.db.room.AppDatabase;
import com.mivolix.core.db.room.TimeProcessedMigrations;

public class TransitCheckApplication extends Application {

    /**
     * Set only in onCreate, so it and getInstance are null before the application is created.
     */
    public static TransitCheckApplication instance;
    protected static TaskScheduler appSession;
    private Activity currentActivity;

    private DatabaseHelper databaseHelper;
    private AppDatabase database;


    public TransitCheckApplication(){
        databaseHelper = null;

    }

    public static synchronized TransitCheckApplication getInstance(){
        return instance;
    }

    public Activity getCurrentActivity(){
        return currentActivity;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        c.o.a.k(this);
    }

    /**
     * These getters dereference databaseHelper, which stays null until onCreate, so calling them
     * earlier throws NullPointerException.
     */
    public synchronized SQLiteDatabase getWritableDatabase() {

        return databaseHelper.getConfigDb();
    }

    public synchronized SQLiteDatabase getReadableDatabase() {

        return databaseHelper.getFormsDb();
    }

    public synchronized SQLiteDatabase getBackupDatabase() {
        return databaseHelper.getInspectionDb();
    }

    public synchronized SQLiteDatabase getTempDatabase() {
        return databaseHelper.getLogDb();
    }

    public synchronized AppDatabase getAppDatabase() {
        return this.database;
    }

    public synchronized TaskScheduler getAppSession() {
        return appSession;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }




    @Override
    public void onCreate() {
        super.onCreate();
        e_2.A(true);

        // Static and replaced on every onCreate, so earlier references see a scheduler the
        // application no longer returns.
        appSession = new TaskScheduler();
        instance = this;
        databaseHelper = new DatabaseHelper();

        // The builder is fully configured before d() so the returned database carries the
        // registered migration.
        j_2.a aBuilder = i_2.a(getApplicationContext(),AppDatabase.class,"transit-check-db");
        aBuilder.e();
        aBuilder.b(TimeProcessedMigrations.MIGRATION_1_2);

        this.database = (AppDatabase) aBuilder.d();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // gc is only a hint to the runtime; memory may not be reclaimed.
        System.runFinalization();
        System.gc();
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, so this cleanup does not run on
        // real devices.
        super.onTerminate();
        appSession.cancelAll(true);
        // Cancels scheduled tasks first, since exiting ends the process without giving them a
        // chance to stop.
        System.exit(0);
    }
}
