/*
 * Application subclass that serves as a process-wide holder. onCreate publishes itself in the
 * static instance and creates the shared TaskScheduler, DatabaseHelper and Room AppDatabase, which
 * the getters then hand out. The SQLiteDatabase getters map to four DatabaseHelper databases, and
 * several aliases forward to them. Until onCreate runs, databaseHelper is null and the database
 * getters fail. onTerminate cancels scheduled tasks and exits the process.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.database.DatabaseHelper;
import app.scheduler.TaskScheduler;
import com.mivolix.core.db.room.AppDatabase;
import com.mivolix.core.db.room.TimeProcessedMigrations;

public class TransitCheckApplication extends Application {

    /**
     * Assigned in onCreate, so getInstance returns null before then.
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
        // Installed here so the extra dex files load before onCreate or any other app code runs.
        MultiDex.install(this);
    }

    /**
     * The names don't match the helper: writable returns the config database and readable returns
     * the forms database.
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

    /**
     * getDatabase, openDatabase and getGpsDatabase all give the inspection database,
     * getMainDatabase gives the forms database and getLogDatabase gives the log database.
     */
    public SQLiteDatabase getDatabase() { return getBackupDatabase(); }
    public SQLiteDatabase openDatabase() { return getBackupDatabase(); }
    public SQLiteDatabase getGpsDatabase() { return getBackupDatabase(); }
    public SQLiteDatabase getMainDatabase() { return getReadableDatabase(); }
    public SQLiteDatabase getLogDatabase() { return getTempDatabase(); }
    public TaskScheduler getTaskScheduler() { return getAppSession(); }
    public TaskScheduler getScheduler() { return getAppSession(); }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }




    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // The scheduler and instance are set before the databases are built, so they are available
        // even if building throws.
        appSession = new TaskScheduler();
        instance = this;
        databaseHelper = new DatabaseHelper();

        // The builder is fully configured before build() so the returned database carries the
        // registered migration.
        RoomDatabase.Builder<AppDatabase> aBuilder = Room.databaseBuilder(getApplicationContext(),AppDatabase.class,"transit-check-db");
        // When no migration path covers a version change, Room drops and recreates the tables and
        // their data is lost; moving from version 1 to 2 uses the registered migration instead.
        aBuilder.fallbackToDestructiveMigration();
        aBuilder.addMigrations(TimeProcessedMigrations.MIGRATION_1_2);

        this.database = (AppDatabase) aBuilder.build();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only asks the runtime to run finalizers and collect; neither call guarantees that memory
        // is freed.
        System.runFinalization();
        System.gc();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Cancels all scheduled tasks first, because System.exit ends the process right after.
        appSession.cancelAll(true);
        System.exit(0);
    }
}
