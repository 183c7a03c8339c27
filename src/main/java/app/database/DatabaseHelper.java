package app.database;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core.TransitCheckApplication;
import app.util.Logger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static members need only the application instance, while each instance keeps its own set of
 * cached database handles.
 */
@SuppressWarnings("CanBeFinal")
public class DatabaseHelper {

    // region Default Class Constants

    private static final String TAG = "b";

    // endregion

    // region Attributes

    // Database

    // The inspection database
    protected SQLiteDatabase inspectionDb = null;
    // The configuration database
    private SQLiteDatabase configDb = null;
    // The Log database
    private SQLiteDatabase logDb = null;

    /**
     * Handle on the DbForms file, set by getFormsDb and left null when opening fails.
     */
    private SQLiteDatabase formsDb = null;

    // endregion

    // region Static Methods

    /**
     * Check if a file exists in the file system
     *
     * @param fileName the name of the needed file
     * @return true if the file exists and false if it fails
     */
    protected static Boolean fileExists(String fileName) {
        File configFile = new File(fileName);
        return configFile.exists();
    }

    /**
     * Copies until read returns -1 at end of stream, writing only bytesRead bytes of each chunk so
     * a short final chunk is not padded. Neither stream is closed here; the caller owns both.
     */
    private static void copyStream(InputStream fromStream, OutputStream toStream) throws IOException {
        int bytesRead;
        // Create a buffer for reading data
        byte[] buffer = new byte[1024];
        // Read the data into the buffer until you reach the end of the file
        while ((bytesRead = fromStream.read(buffer)) != -1) {
            // Write the data into the new file
            toStream.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Extract the database file from the asset
     *
     * @param fileName to write
     * @return true if successful and false if not
     */
    protected static Boolean copyAssetToFile(String fileName) {

        // The asset is looked up by the last path segment only, e.g. "/…/cache/DbConfig" gives
        // "DbConfig", so the asset name must equal the target file name.
        String assetFileName = fileName.split("/")[fileName.split("/").length - 1];

        boolean result = true;

        AssetManager am = TransitCheckApplication.getInstance().getAssets();
        try {
            InputStream inputStream = am.open(assetFileName);

            File f = new File(fileName);

            // createNewFile returns false when the file already exists; that is only logged, and
            // the FileOutputStream below truncates and rewrites the file anyway.
            if (!f.createNewFile())
                Logger.logInfo(TAG + " copyAssetToFile", "named file already exists: " + fileName);

            OutputStream outputStream = new FileOutputStream(fileName);

            DatabaseHelper.copyStream(inputStream, outputStream);

            inputStream.close();

            // Close the streams
            outputStream.flush();
            outputStream.close();

        } catch (Exception e) {
            // Any failure, including a missing asset from am.open, is reported and turned into a
            // false result instead of being thrown.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " copyAssetToFile", e.getMessage());
            result = false;
        }

        return result;
    }


    /**
     * Returns the external cache directory, or null when the platform has none available or the
     * call throws; the accessors check for null before building a path.
     */
    public static File getCacheDir() {

        Context ctx = TransitCheckApplication.getInstance().getApplicationContext();
        File docsFolder = null;

        try {
            docsFolder = ctx.getExternalCacheDir();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " getDbPath", e.getMessage());
        }

        return docsFolder;
    }

    /**
     * Same pattern as getCacheDir but with the external files directory (a null type means its
     * root), which holds DbLogs.
     */
    protected static File getLogDir() {
        Context ctx = TransitCheckApplication.getInstance().getApplicationContext();
        File docsFolder = null;

        try {
            docsFolder = ctx.getExternalFilesDir(null);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " getLogDbPath", e.getMessage());
        }

        return docsFolder;
    }

    /**
     * Only DbConfig is seeded here. The accessors open files without a create flag, so any
     * database file still absent when they run makes its accessor return null.
     */
    protected static void initialize() {

        // Preload the database
        File dbDirectory = DatabaseHelper.getCacheDir();
        File logDbDirectory = DatabaseHelper.getLogDir();
        File fileToUse;

        try
        {

            // Ensure that the necessary directories exist
            if (dbDirectory != null && !dbDirectory.exists()) {
                // A false result from mkdirs is only logged; the method still goes on to the asset
                // copy.
                if (!dbDirectory.mkdirs()) {
                    Logger.logDebug(TAG, "Path already exists for db");
                }
            }

            // Ensure that the necessary directories exist
            if (logDbDirectory != null && !logDbDirectory.exists()) {
                if (!logDbDirectory.mkdirs()) {
                    Logger.logDebug(TAG, "Path already exists for log db");
                }
            }

            // Ensure that the db file actually exists

            fileToUse = new File(dbDirectory, "DbConfig");

            // The asset is copied only when DbConfig is absent, so an existing file and the data
            // written to it are kept.
            if (!DatabaseHelper.fileExists(fileToUse.getAbsolutePath()))
            {
                if (!DatabaseHelper.copyAssetToFile(fileToUse.getAbsolutePath())) {
                    Logger.logWarning(TAG + " init", "Unable to copy cfgFile asset");
                }
            }


        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " init", e.getMessage());
        }

    }


    // endregion

    // region SQL Helper Methods

    protected boolean hasIndex(String indexName)
    {
        String dbName = "DbInspection";

        boolean result = false;
        File dbFile = DatabaseHelper.getCacheDir();
        String fileName = dbFile.getAbsolutePath() + File.separator + dbName;

        Cursor cursor = null;

        try
        {
            // index_info yields one row per indexed column and no rows for an unknown index, so a
            // count above zero means the index exists in DbInspection.
            String q = "PRAGMA index_info(" + indexName + ")";
            // Each check opens its own connection to the file instead of using the cached
            // inspectionDb handle, and closes it after counting.
            SQLiteDatabase dBase = SQLiteDatabase.openDatabase(fileName, null, SQLiteDatabase.OPEN_READWRITE);

            cursor = dBase.rawQuery(q, null);
            result = !(cursor.getCount() <= 0);

            if (dBase.isOpen()) dBase.close();
        }
        catch (Exception e)
        {
            Logger.logWarning(" DBAdapter Check4Index", e.getMessage());
            result = false;
        }
        finally
        {
            // The cursor is closed here whether the query succeeded or threw.
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    protected boolean hasTable(String tableName)
    {
        String dbName = "DbInspection";
        boolean result = false;
        File dbFile = DatabaseHelper.getCacheDir();
        String fileName = dbFile.getAbsolutePath() + File.separator + dbName;
        Cursor cursor = null;

        try
        {
            // table_info yields one row per column and none for an unknown table, so any row means
            // the table exists in DbInspection.
            String q = "PRAGMA table_info(" + tableName + ")";
            SQLiteDatabase dBase = SQLiteDatabase.openDatabase(fileName, null, SQLiteDatabase.OPEN_READWRITE);

            cursor = dBase.rawQuery(q, null);
            result = !(cursor.getCount() <= 0);

            if (dBase.isOpen())
                dBase.close();
        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " checkForTable", e.getMessage());
            result = false;
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }


    protected boolean hasColumn(String tableName, String fieldName)
    {

        boolean result = false;
        File dbFile = DatabaseHelper.getCacheDir();
        // This check reads the DbForms file, while hasIndex, hasTable and hasColumnMatching read
        // DbInspection.
        String fileName = dbFile.getAbsolutePath() + File.separator + "DbForms";

        Cursor cursor = null;

        try
        {
            String q = "PRAGMA table_info(" + tableName + ")";

            SQLiteDatabase dBase = SQLiteDatabase.openDatabase(fileName, null, SQLiteDatabase.OPEN_READWRITE);
            cursor = dBase.rawQuery(q, null);

            int name = cursor.getColumnIndex("name");

            if (cursor.getColumnCount() > 0)
            {
                cursor.moveToFirst();
                do
                {
                    // String.matches treats fieldName as a regular expression that must match the
                    // whole column name: "note" matches only "note", while "note.*" also matches
                    // "notes".
                    if (cursor.getString(name).matches(fieldName))
                    {
                        result = true;
                        break;
                    }
                }
                while (cursor.moveToNext());
            }

            if (dBase.isOpen())
                dBase.close();

        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " checkTableForField", e.getMessage());
            result = false;
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * Same scan as hasColumn but against DbInspection; fieldExpr must fully match a column name,
     * e.g. "col_[0-9]+" is true when a column such as col_12 exists.
     */
    protected boolean hasColumnMatching(String tableName, String fieldExpr)
    {
        String dbName = "DbInspection";

        boolean result = false;
        File dbFile = DatabaseHelper.getCacheDir();
        String fileName = dbFile.getAbsolutePath() + File.separator + dbName;

        Cursor cursor = null;

        try
        {
            String q = "PRAGMA table_info(" + tableName + ")";

            SQLiteDatabase dBase = SQLiteDatabase.openDatabase(fileName, null, SQLiteDatabase.OPEN_READWRITE);
            cursor = dBase.rawQuery(q, null);

            if (cursor.getColumnCount() > 0)
            {
                int name = cursor.getColumnIndex("name");
                cursor.moveToFirst();

                do
                {
                    if (cursor.getString(name).matches(fieldExpr))
                    {
                        result = true;
                        break;
                    }
                }
                while (cursor.moveToNext());
            }

            if (dBase.isOpen())
                dBase.close();

        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " checkTableForField", e.getMessage());
            result = false;
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    // endregion

    // region Database Accessors

    public SQLiteDatabase getConfigDb()
    {

        // The cached handle is reused only while open and writable. A handle closed elsewhere, for
        // example by getPreviousVersion, or one that is read-only, is replaced by a fresh
        // read-write open.
        if (this.configDb != null && this.configDb.isOpen() && !this.configDb.isReadOnly())
        {
            return this.configDb;
        }
        else
        {

            File dbName = DatabaseHelper.getCacheDir();

            if (dbName != null)
            {
                String file = dbName.getAbsolutePath() + File.separator + "DbConfig";

                try
                {
                    // OPEN_READWRITE carries no create flag, so a missing file throws and the
                    // catch leaves the field null.
                    this.configDb = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READWRITE);

                    // SQLite foreign-key enforcement is per connection and off by default, so it
                    // is switched on for every newly opened handle.
                    if (this.configDb != null)
                        if (this.configDb.isOpen())
                            if (!this.configDb.isReadOnly())
                                this.configDb.execSQL("PRAGMA foreign_keys=1");

                }
                catch (Exception e)
                {
                    // Clearing the field makes the next call try to open the file again.
                    this.configDb = null;
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Logger.logFatal(TAG + " getConfigDb", "Cannot extract Cfg DB: " + e.getMessage());
                }
            }
        }
        return this.configDb;
    }

    public SQLiteDatabase getFormsDb()
    {
        if (this.formsDb != null && this.formsDb.isOpen() && !this.formsDb.isReadOnly())
        {
            return this.formsDb;
        }
        else
        {

            File dbName = DatabaseHelper.getCacheDir();

            // With no cache directory this returns null at once, leaving whatever handle formsDb
            // held unchanged.
            if (dbName == null)
                return null;
            String file = dbName.getAbsolutePath() + File.separator + "DbForms";

            try
            {
                this.formsDb = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READWRITE);

                if (this.formsDb != null)
                    if (this.formsDb.isOpen())
                        if (!this.formsDb.isReadOnly())
                            this.formsDb.execSQL("PRAGMA foreign_keys=1");

            }
            catch (Exception e)
            {
                this.formsDb = null;
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG + " getFormsDb", "Cannot extract forms DB: " + e.getMessage());
            }
        }
        return this.formsDb;
    }


    public SQLiteDatabase getInspectionDb()
    {
        if (this.inspectionDb != null && this.inspectionDb.isOpen() && !this.inspectionDb.isReadOnly())
        {
            return this.inspectionDb;
        }
        else
        {

            File dbName = DatabaseHelper.getCacheDir();
            if (dbName == null)
                return null;
            String file = dbName.getAbsolutePath() + File.separator + "DbInspection";

            try
            {
                this.inspectionDb = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READWRITE);

                if (this.inspectionDb != null)
                    if (this.inspectionDb.isOpen())
                        if (!this.inspectionDb.isReadOnly())
                            this.inspectionDb.execSQL("PRAGMA foreign_keys=1");

            }
            catch (Exception e)
            {
                // Unlike the other accessors, this failure is only logged and not sent to crash
                // reporting.
                this.inspectionDb = null;
                Logger.logFatal(TAG + " getInspectionDb", "Cannot extract DB: " + e.getMessage());
            }

        }
        return this.inspectionDb;
    }

    public SQLiteDatabase getLogDb()
    {

        if (this.logDb != null && this.logDb.isOpen() && !this.logDb.isReadOnly())
        {
            return this.logDb;
        }
        else
        {

            // DbLogs lives in the external files directory rather than the cache directory used by
            // the other three files.
            File dbName = DatabaseHelper.getLogDir();

            if (dbName != null)
            {
                String file = dbName.getAbsolutePath() + File.separator + "DbLogs";

                try
                {
                    this.logDb = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READWRITE);

                    if (this.logDb != null)
                        if (this.logDb.isOpen())
                            if (!this.logDb.isReadOnly())
                                this.logDb.execSQL("PRAGMA foreign_keys=1");

                }
                catch (Exception e)
                {
                    this.logDb = null;
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Logger.logFatal(TAG + " getLogDb", "Cannot extract Log DB: " + e.getMessage());
                }
            }

        }
        return this.logDb;
    }

    protected int getPreviousVersion()
    {
        // Stays -1 when the config database is unavailable, no row matches, or the query fails.
        int dbVersion = -1;

        SQLiteDatabase db = this.getConfigDb();

        Cursor cursor = null;

        if (db != null && db.isOpen() && !db.isReadOnly())
        {
            try
            {
                if (db.isOpen())
                {
                    // Reads the config row keyed "previous_version", aliasing data as val so it
                    // can be found by name; if several rows match, only the first is used.
                    cursor = db.rawQuery("select data as val from config where config='previous_version'", null);

                    if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0)
                    {
                        cursor.moveToFirst();
                        // getInt converts the stored value to an int, e.g. a stored "42" yields
                        // 42.
                        dbVersion = cursor.getInt(cursor.getColumnIndex("val"));
                    }
                }

            }
            catch (Exception e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG + " getPreviousVersion", e.getMessage());
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }

            // This closes the shared configDb handle itself, so the next getConfigDb call reopens
            // the file.
            db.close();
        }
        return dbVersion;
    }

    // endregion

}
