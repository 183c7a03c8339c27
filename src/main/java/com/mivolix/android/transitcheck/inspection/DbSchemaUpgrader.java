/*
 * Brings the app's local SQLite stores up to the schema the running build expects, and can empty
 * them. These are the inspection, forms and configuration databases in the helper's cache
 * directory, plus a log database in its log directory. upgradeDbs is the entry point. It compares
 * the stored previous version code with the installed package's version code, then either copies
 * missing database files from assets or marks setup steps done. It runs version-gated table
 * rebuilds, adds each missing column, table and index found by presence checks, and finally
 * records the new version. Rebuilds open their own handle on the inspection file and swap the
 * table through a temp copy inside one transaction with foreign keys off. Most steps catch and
 * report their own exceptions, so one failed step does not stop the ones after it.
 */
package com.mivolix.android.transitcheck.inspection;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.LongSparseArray;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;

import app.database.ConfigStore;
import app.database.DatabaseHelper;
import app.database.ObdRecord;
import app.database.Staff;
import app.util.Logger;
import app.data.forms.FormsDatabase;

import java.io.File;
import java.util.Locale;

/**
 * Singleton subclass of DatabaseHelper. From that base it uses the shared inspectionDb handle,
 * getInspectionDb, getFormsDb, getCacheDir, getLogDir, getPreviousVersion and the column, table
 * and index presence checks. All upgrade work here writes into the DbInspection and DbForms files
 * under the helper's cache directory.
 */
public class DbSchemaUpgrader extends DatabaseHelper
{
    /**
     * Short prefix placed in front of a method label in most log tags written here. A few log
     * calls use the literal "TCDbAdapter" instead.
     */
    private static final String TAG = "r";
    /**
     * Holds the one instance built lazily by getInstance. It stays null until the first call.
     */
    private static DbSchemaUpgrader   instance = null;

    /**
     * recreateMaintItemsTable
     *
     * <p>Drops and recreates the vehicle maintenance items table in the inspection DB.</p>
     */
    private void recreateMaintItemsTable()
    {
        String               				path = DatabaseHelper.getCacheDir().getAbsolutePath() + File.separator + "DbInspection";
        SQLiteDatabase       				dbRec = null;
        try
        {
            dbRec = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            dbRec.execSQL("PRAGMA foreign_keys = 0");
            dbRec.execSQL("BEGIN TRANSACTION");
            // IF EXISTS lets this run when the table is absent, which is the case upgradeDbs
            // reaches through tablesExist. Any rows already in veh_maint_items are discarded, not
            // copied.
            dbRec.execSQL("DROP TABLE IF EXISTS veh_maint_items");
            // maint_request_id uses ON CONFLICT REPLACE, so inserting a row whose ID already
            // exists overwrites that row rather than failing. This definition lacks the media,
            // comment and repair columns. upgradeDbs adds those afterwards, so it has to call this
            // method before those column additions.
            String   devHistoryCreate = "CREATE TABLE veh_maint_items (\n" +
                                            "    maint_request_id      INTEGER PRIMARY KEY ON CONFLICT REPLACE,\n" +
                                            "    vehicle_id            INTEGER REFERENCES vehicles (vehicle_id) ON DELETE CASCADE,\n" +
                                            "    item_id               INTEGER,\n" +
                                            "    item_name             STRING,\n" +
                                            "    item_observed_val     STRING,\n" +
                                            "    item_timestamp        STRING,\n" +
                                            "    item_notes            STRING,\n" +
                                            "    insp_template_id      INTEGER,\n" +
                                            "    insp_template_name    STRING,\n" +
                                            "    insp_id               INTEGER,\n" +
                                            "    criteria_outcome_code INTEGER,\n" +
                                            "    location_name         STRING,\n" +
                                            "    location_id           INTEGER,\n" +
                                            "    last_update_Ts        STRING,\n" +
                                            "    item_portal_state     INTEGER\n" +
                                        ")";
            dbRec.execSQL(devHistoryCreate);
            dbRec.execSQL("COMMIT");
            dbRec.execSQL("PRAGMA foreign_keys = 1");
            dbRec.close();
        }
        catch (Exception e)
        {
            //Fatal error. Log it.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TCDbAdapter checkForVehMaintenanceItems", e.getMessage());
            // On failure the handle opened above is closed here so the connection is not left
            // open. isOpen is checked because openDatabase itself may be what threw.
            if ((dbRec != null) && (dbRec.isOpen()))
            {
                dbRec.close();
            }
        }
    }

    /**
     * createVehicleConfigFlagsTable
     *
     * <p>Creates the vehicle configuration flags table.  This table contains any configuration flags defined in the
     * portal and their setting for the vehicles.</p>
     */
    private void createVehicleConfigFlagsTable()
    {
        try
        {
            // Fetches the shared inspection handle only on first use. The field is inherited and
            // shared with the other create and index methods, so whichever runs first fills it.
            if (inspectionDb == null)
            {
                inspectionDb = getInspectionDb();
            }
            // IF NOT EXISTS makes this a no-op when the table is already there, which lets
            // upgradeDbs call it on every run. Each row ties a vehicle to one portal flag code,
            // abbreviation and value, and the rows cascade away when their vehicle is deleted with
            // foreign keys on.
            inspectionDb.execSQL("CREATE TABLE IF NOT EXISTS veh_flags (\n" +
                                 "    vehicle_id   INTEGER     REFERENCES vehicles (vehicle_id) ON DELETE CASCADE\n" +
                                 "                             ON UPDATE NO ACTION\n" +
                                 "                                           NOT NULL,\n" +
                                 "    veh_config_flag_code    INTEGER        NOT NULL,\n" +
                                 "    veh_config_flag_abbr    VARCHAR (128)  NOT NULL,\n" +
                                 "    veh_config_flag_value   INTEGER        NOT NULL\n" +
                                 ")");
        }
        catch (Exception e)
        {
            //Fatal error. Log it.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TCDbAdapter checkForVehicleConfigFlags", e.getMessage());
        }
    }

    /**
     * clearInspectionTables
     *
     * Gets rid of data in all inspection-related tables. Stops at the first table that fails.
     *
     * @param inspectionDb The inspection DB to empty
     *
     * @return True if the delete operation was successful. False otherwise.
     */
    private static boolean clearInspectionTables(SQLiteDatabase inspectionDb)
    {
        // Enforcement is switched off first so that the order of the clears below does not matter.
        // Emptying a parent table such as vehicles then neither fails on nor cascades into child
        // tables that still hold rows.
        inspectionDb.execSQL("PRAGMA foreign_keys = 0");
        // The && chain short-circuits. As soon as one clearAll returns false, none of the later
        // tables are touched and they keep their rows. For example, a false from ImageRow.clearAll
        // skips InspectionItem through VehicleFlag, and the method returns false.
        boolean   importOk = StaffMetrics.clearAll(inspectionDb)
                             && Command.clearAll(inspectionDb)
                             && VehicleModule.clearAll(inspectionDb)
                             && VehicleInspectionType.clearAll(inspectionDb)
                             && ImageRow.clearAll(inspectionDb)
                             && InspectionItem.clearAll(inspectionDb)
                             && Inspection.clearAll(inspectionDb)
                             && ReportHistoryVehicleDao.clearAll(inspectionDb)
                             && InspectionHistoryReport.clearAll(inspectionDb)
                             && StaffAgreement.clearAll(inspectionDb)
                             && StaffAgreementInfo.clearAll(inspectionDb)
                             && ReportHistoryOfflineDao.clearAll(inspectionDb)
                             && DbVersion.clearAll(inspectionDb)
                             && GpsPoint.clearAll(inspectionDb)
                             && ObdRecord.clearAll(inspectionDb)
                             && RecurringTask.clearAll(inspectionDb)
                             && TemplateFlags.clearAll(inspectionDb)
                             && TemplateImage.clearAll(inspectionDb)
                             && TemplateStore.clearAll(inspectionDb)
                             && Vehicle.clearAll(inspectionDb)
                             && StaffFacility.clearAll(inspectionDb)
                             && StaffFlags.clearAll(inspectionDb)
                             && StaffMenu.clearAll(inspectionDb)
                             && StaffRoles.clearAll(inspectionDb)
                             && Staff.clearAll(inspectionDb)
                             && VehicleMaintenanceItems.clearAll(inspectionDb)
                             && TemplateAltImageStore.clearAll(inspectionDb)
                             && InspectionTypeDao.clearAll(inspectionDb)
                             && VehicleConfigFlag.clearAll(inspectionDb)
                             && VehicleFlag.clearAll(inspectionDb);
        // Enforcement is turned back on before returning, whether or not every table was cleared.
        inspectionDb.execSQL("PRAGMA foreign_keys = 1");
        return (importOk);
    }

    /**
     * Creates a unique index on template ID and flag code for the template flags table.
     */
    private void createTemplateFlagsIndex()
    {
        try
        {
            // Fetches the shared handle only if no earlier step has already set it.
            if (inspectionDb == null)
            {
                inspectionDb = getInspectionDb();
            }
            // No IF NOT EXISTS here, so the statement throws if the index already exists or if any
            // (template_id, flag_code) pair appears twice; both cases only get logged below. That
            // is why upgradeDbs checks hasIndex first and goes through
            // removeDuplicateTemplateFlags, which empties the table before calling this.
            inspectionDb.execSQL("CREATE UNIQUE INDEX IDX_UNIQUE_TEMPLATE_FLAGS ON template_flags (template_id, flag_code)");
        }
        catch (Exception e)
        {
            //Fatal error. Log it.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TCDbAdapter createTemplateFlagsIndex", e.getMessage());
        }
    }


    /**
     * Creates a portal ID index so we only store unique entries.
     */
    private void createTemplateImagesIndex()
    {
        try
        {
            if (inspectionDb == null)
            {
                inspectionDb = getInspectionDb();
            }
            // Throws into the catch below if the index already exists or two rows share an
            // image_id. upgradeDbs calls this only after hasIndex reports the index missing.
            inspectionDb.execSQL("CREATE UNIQUE INDEX IDX_TIMAGE_PORTALID ON template_images (image_id)");
        }
        catch (Exception e)
        {
            //Fatal error. Log it.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TCDbAdapter createTemplateImagesIndex", e.getMessage());
        }
    }

    /**
     * Class constructor. Nothing to do here.
     */
    public DbSchemaUpgrader()
    {

    }

    /**
     * Gets an instance of this singleton class.
     *
     * @return Returns the instance of this class
     */
    public static DbSchemaUpgrader getInstance()
    {
        // The first call creates the instance and runs DatabaseHelper.initialize once. Every later
        // call skips both steps and returns the same object.
        if (instance == null)
        {
            instance = new DbSchemaUpgrader();
            DatabaseHelper.initialize();
        }
        return (instance);
    }

    /**
     * tablesExist
     *
     * @param tableNames The table names to check.
     *
     * @return True if every table can be queried, false if a query fails.
     */
    private boolean tablesExist(String... tableNames)
    {
        Cursor    recs = null;

        // Starts false and becomes true only after a query has run for every name given. With no
        // names the loop is skipped and the result is true.
        boolean   retVal = false;
        try
        {
            SQLiteDatabase   db = getInspectionDb();
            for (String tn : tableNames)
            {
                // A missing table makes rawQuery throw SQLException, which jumps to the catch with
                // retVal still false. For example, tablesExist("veh_maint_items") returns false
                // before recreateMaintItemsTable has run. Names are pasted into the SQL text, so
                // they must be plain table identifiers.
                recs = db.rawQuery("SELECT * FROM " + tn + " LIMIT 1", null);
            }
            retVal = true;
        }
        catch (SQLException sq)
        {
            //table doesn't exist.
        }
        finally
        {
            // The cursor is closed in finally so this runs after both success and the SQLException
            // path.
            if ((recs != null))
            {
                recs.close();
            }
        }
        return (retVal);
    }

    /**
     * Removes duplicate template flags, creates the unique index and stores the remaining flags again.
     */
    private void removeDuplicateTemplateFlags()
    {
        try
        {
            // Reads every stored flag through the shared inspectionDb handle. This method does not
            // fetch that handle itself.
            TemplateFlags[]   oldSet = TemplateFlags.getAll(inspectionDb);
            LongSparseArray   temp = new LongSparseArray();
            // A null result skips everything, including creating the index. An empty array still
            // reaches the else branch below, which creates the index.
            if (oldSet != null)
            {
                for (int i = 0; i < oldSet.length; i++)
                {
                    TemplateFlags   curFlag = oldSet[i];
                    // Flags are keyed by the pair of template ID and flag code, and only the first
                    // row seen for a pair is kept.
                    long            uniqueCode = ((long) curFlag.getTemplateId() << 32) + curFlag.getFlagCode();
                    // With template 3 and flag code 7 the key is 3 << 32 plus 7, which is
                    // 12884901895. The cast to long comes before the shift because Java masks an
                    // int shift distance to five bits. An int shifted by 32 would be unchanged, so
                    // pairs (1, 0) and (0, 1) would both map to key 1. get returns null for an
                    // unseen key, so only the first flag for a key is stored.
                    if (temp.get(uniqueCode) == null)
                    {
                        temp.put(uniqueCode, curFlag);
                    }
                }
                // The map is non-empty exactly when oldSet has at least one entry, since the first
                // flag for any key is always put.
                if (temp.size() > 0)
                {
                    // Every stored row is deleted, so the index below is built on an empty table
                    // and cannot fail on duplicates. Each kept flag is then written back through
                    // store, and the new index checks those writes.
                    TemplateFlags.clearAll(inspectionDb);
                    createTemplateFlagsIndex(); // Duplicates are cleared first so the unique index can be created.
                    // LongSparseArray keeps its keys sorted, so rows are written back in ascending key
                    // order, not in their stored order.
                    for (int i = 0; i < temp.size(); i++)
                    {
                        // The raw LongSparseArray returns Object, so each value is cast back to
                        // the TemplateFlags that was put in.
                        TemplateFlags   tq = (TemplateFlags)temp.valueAt(i);
                        tq.store();
                    }
                }
                else
                {
                    // No flags were stored, so there are no duplicates and the index is created
                    // straight away.
                    createTemplateFlagsIndex();
                }
            }
        }
        catch (Exception e)
        {
            //Fatal error. Log it.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
        }
    }

    /**
     * updateCommandTable
     *
     * <p>Drops and recreates the commands table, which now includes a message column.</p>
     *
     * <p>This is only for the inspection DB.</p>
     */
    private void updateCommandTable()
    {
        String               path = DatabaseHelper.getCacheDir().getAbsolutePath() + File.separator + "DbInspection";
        SQLiteDatabase       dbRec = null;
        try
        {
            dbRec = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            dbRec.execSQL("PRAGMA foreign_keys = 0");
            dbRec.execSQL("BEGIN TRANSACTION");
            // No IF EXISTS, so a missing commands table throws into the catch. For versions below
            // 101, upgradeDbs creates it earlier through createCommandsTable. Queued command rows
            // are discarded by this drop.
            dbRec.execSQL("DROP TABLE commands");
            // Same columns as createCommandsTable plus the message column. _id stays
            // AUTOINCREMENT, so new rows get IDs higher than any ID used before in this table.
            String   devHistoryCreate = "CREATE TABLE commands (\n" +
                                            " _id              INTEGER PRIMARY KEY AUTOINCREMENT, \n " +
                                            "command_queue_id INTEGER, \n" +
                                            " command_state    INTEGER, \n " +
                                            "verb_code        INTEGER, \n " +
                                            "noun_code        INTEGER, \n " +
                                            "adj_code         INTEGER, \n" +
                                            " value            TEXT, \n " +
                                            "json             TEXT, \n" +
                                            " message          TEXT  \n" +
                                        ")";
            dbRec.execSQL(devHistoryCreate);
            dbRec.execSQL("COMMIT");
            dbRec.execSQL("PRAGMA foreign_keys = 1");
            dbRec.close();
        }
        catch (Exception e)
        {
            //Fatal error. Log it.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TCDbAdapter updateCommandTable", e.getMessage());
            if ((dbRec != null) && (dbRec.isOpen()))
            {
                // Rolling back undoes the drop, so the old commands table and its rows stay in
                // place when the create fails.
                dbRec.execSQL("ROLLBACK");
                dbRec.close();
            }
        }
    }

    /**
     * addShowRepairItemsColumn
     *
     * <p>Adds the showRepairItemsOnly column to the current inspections table.</p>
     */
    private void addShowRepairItemsColumn()
    {
        String               path = DatabaseHelper.getCacheDir().getAbsolutePath() + File.separator + "DbInspection";
        SQLiteDatabase       dbRec = null;
        try
        {
            dbRec = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            // SQLite fills every existing row with the default 0. Adding a column that already
            // exists throws and is only logged, so upgradeDbs calls this only after
            // hasColumnMatching reports the column missing.
            dbRec.execSQL("ALTER TABLE current_inspections ADD COLUMN showRepairItemsOnly INTEGER default (0)");
        }
        catch (Exception e)
        {
            //Fatal error. Log it.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TCDbAdapter updateCurrentInspectionsTable", e.getMessage());
        }
    }

    /**
     * addGpsTimestampColumn
     *
     * <p>Adds the GPS timestamp column to the current inspections table.</p>
     */
    private void addGpsTimestampColumn()
    {
        String               path = DatabaseHelper.getCacheDir().getAbsolutePath() + File.separator + "DbInspection";
        SQLiteDatabase       dbRec = null;
        try
        {
            dbRec = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            // Rows already in the table read -1 for gps_timestamp until they are updated.
            dbRec.execSQL("ALTER TABLE current_inspections ADD COLUMN gps_timestamp INTEGER default (-1)");
        }
        catch (Exception e)
        {
            //Fatal error. Log it.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TCDbAdapter updateCurrentInspectionsTable", e.getMessage());
        }
    }

    /**
     * addTabletTimestampColumn
     *
     * <p>Adds the tablet timestamp column to the current inspections table.</p>
     */
    private void addTabletTimestampColumn()
    {
        String               path = DatabaseHelper.getCacheDir().getAbsolutePath() + File.separator + "DbInspection";
        SQLiteDatabase       dbRec = null;
        try
        {
            dbRec = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            // As with the GPS column, existing rows take the -1 default. The caller adds it only
            // when the column is absent, because adding an existing column would throw.
            dbRec.execSQL("ALTER TABLE current_inspections ADD COLUMN tablet_timestamp INTEGER default (-1)");
        }
        catch (Exception e)
        {
            //Fatal error. Log it.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TCDbAdapter updateCurrentInspectionsTable", e.getMessage());
        }
    }

    /**
     * updateStaffMetricsTable
     *
     * <p>Recreates the staff metrics table with its foreign key references, keeping the existing rows.</p>
     *
     * <p>This is only for the inspection DB.</p>
     */
    private void updateStaffMetricsTable()
    {
        String               path = DatabaseHelper.getCacheDir().getAbsolutePath() + File.separator + "DbInspection";
        SQLiteDatabase       dbRec = null;
        try
        {
            dbRec = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            // Foreign keys go off before the transaction starts, so the drop and rebuild below run
            // without enforcement.
            dbRec.execSQL("PRAGMA foreign_keys = 0");
            dbRec.execSQL("BEGIN TRANSACTION");
            // CREATE TABLE ... AS SELECT copies the columns and rows but none of the constraints,
            // so it serves as a plain holding table while staff_metrics is dropped.
            String   staffMetricsTempTableCreate = "CREATE TABLE staff_metrics_temp_table AS SELECT * FROM staff_metrics";
            dbRec.execSQL(staffMetricsTempTableCreate);
            String   staffMetricsDrop = "DROP TABLE staff_metrics";
            dbRec.execSQL(staffMetricsDrop);
            // The new definition gives staff_id, vehicle_id and inspection_id foreign keys that
            // cascade on delete. SQLite's ALTER TABLE cannot add constraints to existing columns,
            // so the table is rebuilt instead.
            String   staffMetricsTableCreate = "CREATE TABLE staff_metrics (\n" +
                                                    "    staff_id                  TEXT    REFERENCES staff (staff_id) ON DELETE CASCADE,\n" +
                                                    "    vehicle_id                INTEGER REFERENCES vehicles (vehicle_id) ON DELETE CASCADE,\n" +
                                                    "    inspection_id             INTEGER REFERENCES current_inspections (_ID) ON DELETE CASCADE,\n" +
                                                    "    obd_retrieve_ts           INTEGER,\n" +
                                                    "    obd_idle_time             INTEGER,\n" +
                                                    "    obd_max_speed_mph         INTEGER,\n" +
                                                    "    obd_max_deceleration_rate REAL,\n" +
                                                    "    obd_max_acceleration_rate REAL,\n" +
                                                    "    obd_pct_time_gt_75_tps    INTEGER,\n" +
                                                    "    obd_trip_fuel             REAL,\n" +
                                                    "    obd_trip_distance         REAL\n" +
                                                ")";
            dbRec.execSQL(staffMetricsTableCreate);
            // All eleven columns are copied by name. If the old table lacks any of them, the
            // SELECT throws, and the catch rolls back to the original staff_metrics.
            String   staffMetricsInsertUpdate = "INSERT INTO staff_metrics (\n" +
                                                    "                      staff_id,\n" +
                                                    "                      vehicle_id,\n" +
                                                    "                      inspection_id,\n" +
                                                    "                      obd_retrieve_ts,\n" +
                                                    "                      obd_idle_time,\n" +
                                                    "                      obd_max_speed_mph,\n" +
                                                    "                      obd_max_deceleration_rate,\n" +
                                                    "                      obd_max_acceleration_rate,\n" +
                                                    "                      obd_pct_time_gt_75_tps,\n" +
                                                    "                      obd_trip_fuel,\n" +
                                                    "                      obd_trip_distance\n" +
                                                    "                  )\n" +
                                                    "                  SELECT staff_id,\n" +
                                                    "                      vehicle_id,\n" +
                                                    "                      inspection_id,\n" +
                                                    "                      obd_retrieve_ts,\n" +
                                                    "                      obd_idle_time,\n" +
                                                    "                      obd_max_speed_mph,\n" +
                                                    "                      obd_max_deceleration_rate,\n" +
                                                    "                      obd_max_acceleration_rate,\n" +
                                                    "                      obd_pct_time_gt_75_tps,\n" +
                                                    "                      obd_trip_fuel,\n" +
                                                    "                      obd_trip_distance\n" +
                                                    "                    FROM staff_metrics_temp_table\n";
            dbRec.execSQL(staffMetricsInsertUpdate);
            String   staffMetricsTableDrop = "DROP TABLE staff_metrics_temp_table";
            // The holding table is dropped inside the same transaction, so a failure here also
            // rolls back the whole rebuild.
            dbRec.execSQL(staffMetricsTableDrop);
            dbRec.execSQL("COMMIT");
            dbRec.execSQL("PRAGMA foreign_keys = 1");
            dbRec.close();
        }
        catch (Exception e)
        {
            //Fatal error. Log it.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TCDbAdapter updateStaffMetricsTable", e.getMessage());
            if ((dbRec != null) && (dbRec.isOpen()))
            {
                // ROLLBACK brings back the dropped staff_metrics with its rows, and discards the
                // holding table and the half-built replacement.
                dbRec.execSQL("ROLLBACK");
                dbRec.close();
            }
        }
    }

    /**
     * updateStaffTable
     *
     * <p>Recreates the staff table with a primary key, employee ID and cross reference columns, keeping the
     * existing rows.</p>
     *
     * <p>This is only for the inspection DB.</p>
     */
    private void updateStaffTable()
    {
        String               path = DatabaseHelper.getCacheDir().getAbsolutePath() + File.separator + "DbInspection";
        SQLiteDatabase       dbRec = null;
       try
        {
            dbRec = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            dbRec.execSQL("PRAGMA foreign_keys = 0");
            dbRec.execSQL("BEGIN TRANSACTION");
            // Copies the current staff rows, without constraints, into a holding table before the
            // original is dropped.
            String   staffTempTableCreate = "CREATE TABLE staff_temp_table AS SELECT * FROM staff";
            dbRec.execSQL(staffTempTableCreate);
            String   staffDrop = "DROP TABLE staff";
            dbRec.execSQL(staffDrop);
            // staff_id becomes an INTEGER primary key with ON CONFLICT ROLLBACK. Two old rows
            // sharing a staff_id abort the whole transaction, not just the insert. This definition
            // has customer_employee_id and xref_1 to xref_3 but not record_version_num or the
            // secondary PIN columns. upgradeDbs adds those later, after this rebuild.
            String   staffTableCreate = "CREATE TABLE staff (\n" +
                                                    "    staff_id          INTEGER       CONSTRAINT PK_USER_ID PRIMARY KEY ASC ON CONFLICT ROLLBACK,\n" +
                                                    "    staff_login       VARCHAR (64),\n" +
                                                    "    customer_employee_id       VARCHAR (64),\n" +
                                                    "    first_name        VARCHAR2 (64),\n" +
                                                    "    middle_name       VARCHAR2 (64),\n" +
                                                    "    last_name         VARCHAR2 (64),\n" +
                                                    "    display_name      VARCHAR (64),\n" +
                                                    "    staff_status_abbr VARCHAR (10),\n" +
                                                    "    notify_telephone  VARCHAR (16),\n" +
                                                    "    pass_hash         TEXT,\n" +
                                                    "    pass_ck           TEXT,\n" +
                                                    "    pin_hash          TEXT,\n" +
                                                    "    pin_ck            TEXT,\n" +
                                                    "    xref_1            TEXT,\n" +
                                                    "    xref_2            TEXT,\n" +
                                                    "    xref_3            TEXT,\n" +
                                                    "    record_update_ts  VARCHAR (20) \n" +
                                                    ")";
            dbRec.execSQL(staffTableCreate);
            // Thirteen columns are copied. customer_employee_id and the xref columns are not
            // listed, so every copied row has NULL in them.
            String   staffInsertUpdate = "INSERT INTO staff (\n" +
                                                    "                      staff_id,\n" +
                                                    "                      staff_login,\n" +
                                                    "                      first_name,\n" +
                                                    "                      middle_name,\n" +
                                                    "                      last_name,\n" +
                                                    "                      display_name,\n" +
                                                    "                      staff_status_abbr,\n" +
                                                    "                      notify_telephone,\n" +
                                                    "                      pass_hash,\n" +
                                                    "                      pass_ck,\n" +
                                                    "                      pin_hash,\n" +
                                                    "                      pin_ck,\n" +
                                                    "                      record_update_ts\n" +
                                                    "                  )\n" +
                                                    "                  SELECT staff_id,\n" +
                                                    "                         staff_login,\n" +
                                                    "                         first_name,\n" +
                                                    "                         middle_name,\n" +
                                                    "                         last_name,\n" +
                                                    "                         display_name,\n" +
                                                    "                         staff_status_abbr,\n" +
                                                    "                         notify_telephone,\n" +
                                                    "                         pass_hash,\n" +
                                                    "                         pass_ck,\n" +
                                                    "                         pin_hash,\n" +
                                                    "                         pin_ck,\n" +
                                                    "                         record_update_ts\n" +
                                                    "                    FROM staff_temp_table";
            dbRec.execSQL(staffInsertUpdate);
            String   staffTableDrop = "DROP TABLE staff_temp_table";
            dbRec.execSQL(staffTableDrop);
            // A plain, non-unique index, so several staff rows may share an employee ID or leave
            // it NULL.
            String   staffNumberIndex = "CREATE INDEX IDX_EMP_ID ON staff ( customer_employee_id )";
            dbRec.execSQL(staffNumberIndex);
            dbRec.execSQL("COMMIT");
            dbRec.execSQL("PRAGMA foreign_keys = 1");
            dbRec.close();
        }
        catch (Exception e)
        {
            //Fatal error. Log it.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TCDbAdapter updateStaffTable", e.getMessage());
            if ((dbRec != null) && (dbRec.isOpen()))
            {
                try
                {
                    dbRec.execSQL("ROLLBACK");
                }
                catch (SQLException se)
                {
                    // The conflict clause may already have ended the transaction.
                }
                // The handle is closed whether or not the ROLLBACK above succeeded.
                dbRec.close();
            }
        }
    }

    /**
     * updateTemplateTypesTable
     *
     * <p>Recreates the vehicle inspection type table with its vehicle reference, keeping the existing rows.</p>
     *
     * <p>This is only for the inspection DB.</p>
     */
    private void updateTemplateTypesTable()
    {
        String               path = DatabaseHelper.getCacheDir().getAbsolutePath() + File.separator + "DbInspection";
        SQLiteDatabase       dbRec = null;
        try
        {
            dbRec = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            dbRec.execSQL("PRAGMA foreign_keys = 0");
            dbRec.execSQL("BEGIN TRANSACTION");
            // Holds a constraint-free copy of the vehicle inspection type rows while veh_insptype
            // is dropped and recreated.
            String   templateTypeTempTableCreate = "CREATE TABLE template_types_temp_table AS SELECT * FROM veh_insptype";
            dbRec.execSQL(templateTypeTempTableCreate);
            String   templateTypeDrop = "DROP TABLE veh_insptype";
            dbRec.execSQL(templateTypeDrop);
            // The rebuilt vehicle_id column refers to vehicles with ON DELETE CASCADE. With
            // enforcement on, deleting a vehicle removes its inspection type rows.
            String   templateTypeTableCreate = "CREATE TABLE veh_insptype (\n" +
                                                    "    vehicle_id             NUMERIC      REFERENCES vehicles (vehicle_id) ON DELETE CASCADE,\n" +
                                                    "    inspection_type_code   INTEGER,\n" +
                                                    "    inspection_template_id INTEGER,\n" +
                                                    "    inspection_type_abbr   VARCHAR (32)\n" +
                                                ")";
            dbRec.execSQL(templateTypeTableCreate);
            // Copies the four columns by name from the holding table. The old table must have all
            // four, or the SELECT throws into the catch.
            String   templateTypeInsertUpdate = "INSERT INTO veh_insptype (\n" +
                                                    "                      vehicle_id,\n" +
                                                    "                      inspection_type_code,\n" +
                                                    "                      inspection_template_id,\n" +
                                                    "                      inspection_type_abbr\n" +
                                                    "                  )\n" +
                                                    "                  SELECT vehicle_id,\n" +
                                                    "                         inspection_type_code,\n" +
                                                    "                         inspection_template_id,\n" +
                                                    "                         inspection_type_abbr\n" +
                                                    "                    FROM template_types_temp_table\n";
            dbRec.execSQL(templateTypeInsertUpdate);
            String   templateTypesTableDrop = "DROP TABLE template_types_temp_table";
            dbRec.execSQL(templateTypesTableDrop);
            dbRec.execSQL("COMMIT");
            dbRec.execSQL("PRAGMA foreign_keys = 1");
            dbRec.close();
        }
        catch (Exception e)
        {
            //Fatal error. Log it.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TCDbAdapter updateTemplateTypesTable", e.getMessage());
            if ((dbRec != null) && (dbRec.isOpen()))
            {
                // Rolling back restores the original veh_insptype and its rows.
                dbRec.execSQL("ROLLBACK");
            }
        }
    }

    /**
     * Adds the picture URLs column to the vehicle maintenance items table.
     */
    private void addItemMediaPictureUrlsColumn()
    {
        String               path = DatabaseHelper.getCacheDir().getAbsolutePath() + File.separator + "DbInspection";
        SQLiteDatabase       dbRec = null;
        try
        {
            dbRec = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            // Existing maintenance item rows take the default for this column. upgradeDbs adds it
            // after any recreateMaintItemsTable call, since that definition leaves the column out.
            String   staffInsertUpdate = "ALTER TABLE veh_maint_items ADD COLUMN item_media_picture_urls TEXT default ('') ";
            dbRec.execSQL(staffInsertUpdate);
        }
        catch (Exception e)
        {
            //Fatal error. Log it.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TCDbAdapter updateCurrentInspectionsTable", e.getMessage());
        }
    }

    /**
     * Adds the video URLs column to the vehicle maintenance items table.
     */
    private void addItemMediaVideoUrlsColumn()
    {
        String               path = DatabaseHelper.getCacheDir().getAbsolutePath() + File.separator + "DbInspection";
        SQLiteDatabase       dbRec = null;
        try
        {
            dbRec = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            // Like the picture URL column, this is added only after the presence check and after
            // any table rebuild. Adding it while it exists would throw and be logged.
            String   staffInsertUpdate = "ALTER TABLE veh_maint_items ADD COLUMN item_media_video_urls TEXT default ('') ";
            dbRec.execSQL(staffInsertUpdate);
        }
        catch (Exception e)
        {
            //Fatal error. Log it.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TCDbAdapter updateMaintenanceItemsTable", e.getMessage());
        }
    }

    /**
     * updateVehiclesModulesTable
     *
     * <p>Recreates the vehicle module table with the module type code column, keeping the existing rows.</p>
     *
     * <p>This is only for the inspection DB.</p>
     */
    private void updateVehiclesModulesTable()
    {
        String               path = DatabaseHelper.getCacheDir().getAbsolutePath() + File.separator + "DbInspection";
        SQLiteDatabase       dbRec = null;
        try
        {
            dbRec = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            dbRec.execSQL("PRAGMA foreign_keys = 0");
            dbRec.execSQL("BEGIN TRANSACTION");
            // Keeps the current module rows in a constraint-free copy while veh_module is
            // replaced.
            String   vehModuleTempTableCreate = "CREATE TABLE veh_module_temp_table AS SELECT * FROM veh_module";
            dbRec.execSQL(vehModuleTempTableCreate);
            String   vehModuleDrop = "DROP TABLE veh_module";
            dbRec.execSQL(vehModuleDrop);
            // module_id is UNIQUE in the new table. Two old rows with the same module_id make the
            // copy below throw, and the catch rolls back. module_type_code is the new column.
            String   vehModuleTableCreate = "CREATE TABLE veh_module (\n" +
                                                    "    vehicle_id              NUMERIC REFERENCES vehicles (vehicle_id) ON DELETE CASCADE,\n" +
                                                    "    module_id               INTEGER UNIQUE,\n" +
                                                    "    module_mac_address      TEXT,\n" +
                                                    "    module_type_code        INTEGER,\n" +
                                                    "    module_firmware_version TEXT\n" +
                                                ")";
            dbRec.execSQL(vehModuleTableCreate);
            // module_type_code is not in the column list, so every copied row has NULL there.
            // upgradeDbs calls this both for versions below 108 and whenever module_type_code is
            // missing.
            String   vehModuleInsertUpdate = "INSERT INTO veh_module (\n" +
                                                    "                      vehicle_id,\n" +
                                                    "                      module_id,\n" +
                                                    "                      module_mac_address,\n" +
                                                    "                      module_firmware_version\n" +
                                                    "                  )\n" +
                                                    "                  SELECT vehicle_id,\n" +
                                                    "                      module_id,\n" +
                                                    "                      module_mac_address,\n" +
                                                    "                      module_firmware_version\n" +
                                                    "                    FROM veh_module_temp_table\n";
            // Runs inside the transaction, so any failure here leaves the original veh_module in
            // place through the rollback in the catch.
            dbRec.execSQL(vehModuleInsertUpdate);
            String   vehModuleTableDrop = "DROP TABLE veh_module_temp_table";
            dbRec.execSQL(vehModuleTableDrop);
            dbRec.execSQL("COMMIT");
            dbRec.execSQL("PRAGMA foreign_keys = 1");
            dbRec.close();
        }
        catch (Exception e)
        {
            //Fatal error. Log it.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TCDbAdapter updateVehiclesModulesTable", e.getMessage());
            if ((dbRec != null) && (dbRec.isOpen()))
            {
                dbRec.execSQL("ROLLBACK");
                dbRec.close();
            }
        }
    }

    /**
     * updateVehicleTable
     *
     * <p>Recreates the vehicles table with the asset, cross reference and odometer columns and its unique
     * indexes, keeping the existing rows.</p>
     *
     * <p>This is only for the inspection DB.</p>
     */
    private void updateVehicleTable()
    {
        String               path = DatabaseHelper.getCacheDir().getAbsolutePath() + File.separator + "DbInspection";
        SQLiteDatabase       dbRec = null;
        try
        {
            dbRec = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            dbRec.execSQL("PRAGMA foreign_keys = 0");
            dbRec.execSQL("BEGIN TRANSACTION");
            // Saves the vehicle rows in a holding table before vehicles is dropped. With foreign
            // keys off, the drop does not cascade into the tables that reference vehicles.
            String   vehTempTableCreate = "CREATE TABLE veh_temp_table AS SELECT * FROM vehicles";
            dbRec.execSQL(vehTempTableCreate);
            String   vehDrop = "DROP TABLE vehicles";
            dbRec.execSQL(vehDrop);
            // Asset fields default to NULL, the odometer fields to -1, and the xref columns have
            // no default. record_version_num and transitlock_status_code are not in this
            // definition; upgradeDbs adds them afterwards.
            String   vehTableCreate = "CREATE TABLE vehicles (\n" +
                                        "    vehicle_id          INTEGER       NOT NULL\n" +
                                        "                                      PRIMARY KEY,\n" +
                                        "    veh_vin             VARCHAR2 (20),\n" +
                                        "    veh_asset_tag_1     VARCHAR (64) default null,\n" +
                                        "    veh_asset_number    VARCHAR (64) default null,\n" +
                                        "    veh_plate_number    VARCHAR2 (20),\n" +
                                        "    veh_plate_state     VARCHAR2 (2),\n" +
                                        "    veh_reg_status_abbr VARCHAR (32),\n" +
                                        "    veh_ops_status_abbr VARCHAR (32),\n" +
                                        "    veh_model_year      INTEGER,\n" +
                                        "    veh_make_name       VARCHAR2 (64),\n" +
                                        "    veh_model_name      VARCHAR2 (64),\n" +
                                        "    xref_1              TEXT,\n" +
                                        "    xref_2              TEXT,\n" +
                                        "    xref_3              TEXT,\n" +
                                        "    last_odo_reading    INTEGER       DEFAULT ( -1),\n" +
                                        "    expected_low_odo    INTEGER       DEFAULT ( -1),\n" +
                                        "    expected_high_odo   INTEGER       DEFAULT ( -1),\n" +
                                        "    last_update_ts      VARCHAR (20)\n" +
                                    ")";
            dbRec.execSQL(vehTableCreate);
            // Only these ten columns are read from the old rows. After each rebuild, every row has
            // the defaults in its asset, xref and odometer columns, whatever the old table held
            // there.
            String   vehInsertUpdate = "INSERT INTO vehicles (\n" +
                                                "                         vehicle_id,\n" +
                                                "                         veh_vin,\n" +
                                                "                         veh_plate_number,\n" +
                                                "                         veh_plate_state,\n" +
                                                "                         veh_reg_status_abbr,\n" +
                                                "                         veh_ops_status_abbr,\n" +
                                                "                         veh_model_year,\n" +
                                                "                         veh_make_name,\n" +
                                                "                         veh_model_name,\n" +
                                                "                         last_update_ts\n" +
                                                "                     )\n" +
                                                "                     SELECT vehicle_id,\n" +
                                                "                            veh_vin,\n" +
                                                "                            veh_plate_number,\n" +
                                                "                            veh_plate_state,\n" +
                                                "                            veh_reg_status_abbr,\n" +
                                                "                            veh_ops_status_abbr,\n" +
                                                "                            veh_model_year,\n" +
                                                "                            veh_make_name,\n" +
                                                "                            veh_model_name,\n" +
                                                "                            last_update_ts\n" +
                                                "                       FROM veh_temp_table";
            dbRec.execSQL(vehInsertUpdate);
            // SQLite treats NULLs as distinct in a unique index. The copied rows all carry a NULL
            // asset number, so they do not clash here.
            String   assetIndex = "CREATE UNIQUE INDEX IDX_VEH_ASSET_TAG ON vehicles (veh_asset_number)";
            dbRec.execSQL(assetIndex);
            // Two old rows with the same VIN make this statement throw. The catch then rolls back
            // to the original vehicles table.
            String   vinIndex = "CREATE UNIQUE INDEX IDX_VEH_ASSET_VIN ON vehicles (veh_vin)";
            dbRec.execSQL(vinIndex);
            String   vehTableDrop = "DROP TABLE veh_temp_table";
            dbRec.execSQL(vehTableDrop);
            dbRec.execSQL("COMMIT");
            dbRec.execSQL("PRAGMA foreign_keys = 1");
            dbRec.close();
        }
        catch (Exception e)
        {
            //Fatal error. Log it.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TCDbAdapter updateVehicleTable", e.getMessage());
            if ((dbRec != null) && (dbRec.isOpen()))
            {
                // ROLLBACK undoes the drop, the rebuild and both indexes together.
                dbRec.execSQL("ROLLBACK");
                dbRec.close();
            }
        }
    }

    /**
     * addFormsTextColumnIntDefault
     *
     * <p>Adds a text column with an integer default value to a table in the forms DB.</p>
     *
     * @param tableName  The table to alter.
     * @param columnName The column to add.
     * @param defaultVal The default value of the new column.
     */
    private void addFormsTextColumnIntDefault(String tableName, String columnName, int defaultVal)
    {
        // Targets the forms file rather than the inspection file, with the same error handling as
        // the inspection column helpers.
        String               path = DatabaseHelper.getCacheDir().getAbsolutePath() + File.separator + "DbForms";
        SQLiteDatabase       dbRec = null;
        try
        {
            dbRec = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            // For example, form_templates, record_version_num and -1 give "ALTER TABLE
            // form_templates ADD COLUMN record_version_num TEXT default (-1) ".
            String   tableAdd = "ALTER TABLE " + tableName
                                + " ADD COLUMN " + columnName + " TEXT default (" + defaultVal + ") ";
            dbRec.execSQL(tableAdd);
        }
        catch (Exception e)
        {
            //Fatal error. Log it.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TCDbAdapter update table " + tableName + "/" + columnName, e.getMessage());
        }
    }

    /**
     * addTextColumnIntDefault
     *
     * <p>Adds a text column with an integer default value to a table in the inspection DB.</p>
     *
     * @param tableName  The table to alter.
     * @param columnName The column to add.
     * @param defaultVal The default value of the new column.
     */
    private void addTextColumnIntDefault(String tableName, String columnName, int defaultVal)
    {
        String               path = DatabaseHelper.getCacheDir().getAbsolutePath() + File.separator + "DbInspection";
        SQLiteDatabase       dbRec = null;
        try
        {
            dbRec = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            // The column is declared TEXT but its default is the integer placed in parentheses.
            // For vehicles, record_version_num and -1 the statement is "ALTER TABLE vehicles ADD
            // COLUMN record_version_num TEXT default (-1) ".
            String   tableAdd = "ALTER TABLE " + tableName
                                + " ADD COLUMN " + columnName + " TEXT default (" + defaultVal + ") ";
            dbRec.execSQL(tableAdd);
        }
        catch (Exception e)
        {
            //Fatal error. Log it.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TCDbAdapter update table " + tableName + "/" + columnName, e.getMessage());
        }
    }

    /**
     * addTextColumnStringDefault
     *
     * <p>Adds a text column with a string default value to a table in the inspection DB.</p>
     *
     * @param tableName  The table to alter.
     * @param columnName The column to add.
     * @param defaultVal The default value of the new column.
     */
    private void addTextColumnStringDefault(String tableName, String columnName, String defaultVal)
    {
        String               path = DatabaseHelper.getCacheDir().getAbsolutePath() + File.separator + "DbInspection";
        SQLiteDatabase       dbRec = null;
        try
        {
            dbRec = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            // The default is wrapped in double quotes. A defaultVal of abc gives "... ADD COLUMN
            // name TEXT default "abc"". A value that itself contains a double quote ends the token
            // early, and the ALTER throws into the catch.
            String   tableAdd = "ALTER TABLE " + tableName
                                + " ADD COLUMN " + columnName + " TEXT default \"" + defaultVal + "\"";
            dbRec.execSQL(tableAdd);
        }
        catch (Exception e)
        {
            //Fatal error. Log it.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TCDbAdapter update table " + tableName + "/" + columnName, e.getMessage());
        }
    }

    /**
     * addIntegerColumn
     *
     * <p>Adds an integer column with a default value to a table in the inspection DB.</p>
     *
     * @param tableName  The table to alter.
     * @param columnName The column to add.
     * @param defaultVal The default value of the new column.
     */
    private void addIntegerColumn(String tableName, String columnName, int defaultVal)
    {
        String               path = DatabaseHelper.getCacheDir().getAbsolutePath() + File.separator + "DbInspection";
        SQLiteDatabase       dbRec = null;
        try
        {
            dbRec = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            // The only call in upgradeDbs passes an upper-cased column name, and the presence
            // check there uses the same upper-cased name.
            String   tableAdd = "ALTER TABLE " + tableName
                                + " ADD COLUMN " + columnName + " INTEGER default (" + defaultVal + ") ";
            dbRec.execSQL(tableAdd);
        }
        catch (Exception e)
        {
            //Fatal error. Log it.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TCDbAdapter update table " + tableName + "/" + columnName, e.getMessage());
        }
    }

    /**
     * Creates the commands table if it does not exist yet.
     */
    private void createCommandsTable()
    {
        try
        {
            if (inspectionDb == null)
            {
                inspectionDb = getInspectionDb();
            }
            // Creates the command layout without the message column. For versions below 106,
            // upgradeDbs then replaces it through updateCommandTable, which adds that column. An
            // existing table is left unchanged.
            inspectionDb.execSQL("CREATE TABLE IF NOT EXISTS commands (\n" +
                                 "    _id              INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                                 "    command_state    INTEGER,\n" +
                                 "    command_queue_id INTEGER,\n" +
                                 "    verb_code        INTEGER,\n" +
                                 "    noun_code        INTEGER,\n" +
                                 "    adj_code         INTEGER,\n" +
                                 "    value            TEXT,\n" +
                                 "    json             TEXT\n" +
                                 ")");
        }
        catch (Exception e)
        {
            //Fatal error. Log it.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TCDbAdapter checkForCommands", e.getMessage());
        }
    }

    /**
     * createVehFlagsIndividualTable
     *
     * <p>Creates the individual vehicle flags table, which holds the flags set for each vehicle.</p>
     */
    private void createVehFlagsIndividualTable()
    {
        try
        {
            if (inspectionDb == null)
            {
                inspectionDb = getInspectionDb();
            }
            // Same shape as veh_flags but for flags set per vehicle. Rows cascade away with their
            // vehicle when foreign keys are enforced.
            inspectionDb.execSQL("CREATE TABLE IF NOT EXISTS veh_flags_individual (\n" +
                                 "    vehicle_id   INTEGER     REFERENCES vehicles (vehicle_id) ON DELETE CASCADE\n" +
                                 "                             ON UPDATE NO ACTION\n" +
                                 "                                           NOT NULL,\n" +
                                 "    veh_flag_code    INTEGER        NOT NULL,\n" +
                                 "    veh_flag_abbr    VARCHAR (128)  NOT NULL,\n" +
                                 "    veh_flag_value   INTEGER        NOT NULL\n" +
                                 ")");
        }
        catch (Exception e)
        {
            //Fatal error. Log it.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TCDbAdapter checkForVehicleIndividualFlags", e.getMessage());
        }
    }

    /**
     * This is the table that tracks alternate images for each vehicle for each template.
     */
    private void createTemplatesAltImagesTable()
    {
        try
        {
            if (inspectionDb == null)
            {
                inspectionDb = getInspectionDb();
            }
            // inspection_template_id refers to templates and cascades on delete. vehicle_id has no
            // foreign key, so these rows stay when a vehicle is deleted.
            inspectionDb.execSQL("CREATE TABLE IF NOT EXISTS templates_alt_images (\n" +
                                 "    inspection_template_id   INT     REFERENCES templates (inspection_template_id) ON DELETE CASCADE\n" +
                                 "                                                                                   ON UPDATE NO ACTION\n" +
                                 "                                     NOT NULL,\n" +
                                 "    vehicle_id               INTEGER NOT NULL,\n" +
                                 "    inspection               TEXT    NOT NULL,\n" +
                                 "    inspection_template_name TEXT    NOT NULL\n" +
                                 ")");
        }
        catch (Exception e)
        {
            //Fatal error. Log it.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TCDbAdapter checkForTemplateAltImages", e.getMessage());
        }
    }

    /**
     * Creates the template image table if it does not exist yet.
     */
    private void createTemplateImagesTable()
    {
        try
        {
            if (inspectionDb == null)
            {
                inspectionDb = getInspectionDb();
            }
            // _id is the local key. Uniqueness of image_id comes only from IDX_TIMAGE_PORTALID,
            // which upgradeDbs creates separately.
            inspectionDb.execSQL("CREATE TABLE IF NOT EXISTS template_images (\n" +
                                 "    _id        INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                                 "    image_id   INTEGER,\n" +
                                 "    path       TEXT,\n" +
                                 "    updated_ts INTEGER\n" +
                                 ")");
        }
        catch (Exception e)
        {
            //Fatal error. Log it.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TCDbAdapter checkForTemplateImages", e.getMessage());
        }
    }

    /**
     * Creates the per-vehicle report table if absent. portal_insp_id has no declared type and uses
     * ON CONFLICT IGNORE, so inserting an existing ID is skipped without error. Each row refers to
     * insp_history_veh and cascades when that vehicle entry is deleted. SQLite accepts the
     * reference even though upgradeDbs creates this table before its parent.
     */
    private void createInspHistoryVehReportsTable()
    {
        try
        {
            if (inspectionDb == null)
            {
                inspectionDb = getInspectionDb();
            }
            inspectionDb.execSQL("CREATE TABLE IF NOT EXISTS insp_history_veh_reports (\n" +
                                 "    portal_insp_id     PRIMARY KEY ON CONFLICT IGNORE,\n" +
                                 "    vehicle_id         INTEGER NOT NULL ON CONFLICT FAIL\n" +
                                 "                       REFERENCES insp_history_veh (vehicle_id) ON DELETE CASCADE,\n" +
                                 "    offline_insp_id    INTEGER NOT NULL,\n" +
                                 "    insp_file_state    INTEGER NOT NULL,\n" +
                                 "    insp_result        STRING  NOT NULL,\n" +
                                 "    insp_path          STRING,\n" +
                                 "    insp_begin_ts      STRING  NOT NULL,\n" +
                                 "    insp_template_name STRING  NOT NULL,\n" +
                                 "    insp_file_size     INTEGER,\n" +
                                 "    insp_user          STRING  NOT NULL,\n" +
                                 "    insp_url           STRING  NOT NULL\n" +
                                 ")");
        }
        catch (Exception e)
        {
            //Fatal error. Log it.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TCDbAdapter checkForVehHistory", e.getMessage());
        }
    }

    /**
     * Creates the parent table of the report table if absent. Inserting a vehicle_id that is
     * already present is silently ignored. A NULL insp_history_state fails the statement under ON
     * CONFLICT FAIL.
     */
    private void createInspHistoryVehTable()
    {
        try
        {
            if (inspectionDb == null)
            {
                inspectionDb = getInspectionDb();
            }
            inspectionDb.execSQL("CREATE TABLE IF NOT EXISTS insp_history_veh (\n" +
                                 "    vehicle_id         INTEGER PRIMARY KEY ON CONFLICT IGNORE,\n" +
                                 "    insp_history_state INTEGER NOT NULL ON CONFLICT FAIL,\n" +
                                 "    last_update_ts     TEXT\n" +
                                 ")");
        }
        catch (Exception e)
        {
            //Fatal error. Log it.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TCDbAdapter checkForVehHistoryRpts", e.getMessage());
        }
    }

    /**
     * Creates the offline report table if absent. Both columns are NOT NULL with ON CONFLICT FAIL,
     * so a row missing either value fails that statement. Rows already written by the same
     * statement are kept.
     */
    private void createInspHistoryOfflineTable()
    {
        try
        {
            if (inspectionDb == null)
            {
                inspectionDb = getInspectionDb();
            }
            inspectionDb.execSQL("CREATE TABLE IF NOT EXISTS insp_history_offline (\n" +
                                 "    offline_inspection_id  INTEGER NOT NULL ON CONFLICT FAIL,\n" +
                                 "    offline_report STRING  NOT NULL ON CONFLICT FAIL\n" +
                                 ")");
        }
        catch (Exception e)
        {
            //Fatal error. Log it.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TCDbAdapter checkForVehHistoryRptsOffline", e.getMessage());
        }
    }

    /**
     * clearAllDbs
     *
     * <p>Clears the configuration, inspection and forms databases, where their files exist.</p>
     */
    public void clearAllDbs()
    {
        try
        {
            //This is just for data
            File    configFile = new File(DatabaseHelper.getCacheDir(), "DbConfig");
            // Each store is touched only when its file already exists in the cache directory.
            if (configFile.exists())
            {
                ConfigStore   tempConfig = new ConfigStore();
                tempConfig.clearAll();
            }
            File              inspFile = new File(DatabaseHelper.getCacheDir(), "DbInspection");
            if (inspFile.exists())
            {
                // A false result only logs a warning, and the method goes on to the forms file.
                if (!clearInspectionTables(getInspectionDb()))
                {
                    Logger.logWarning(TAG + " clearAllDbs", "Unable to clear inspection Db all the way");
                }
            }
            File   formFile = new File(DatabaseHelper.getCacheDir(), "DbForms");
            if (formFile.exists())
            {
                // The forms store's result is handled the same way: false from checkTables logs a
                // warning and nothing more.
                if (!FormsDatabase.checkTables(getFormsDb()))
                {
                    Logger.logWarning(TAG + " clearAllDbs", "Unable to clear forms db all the way");
                }
            }
        }
        catch (Exception e)
        {
            //Fatal error. Log it.
            FirebaseCrashlytics.getInstance().recordException(e);
            // An exception from any store skips every store after it, because all three share this
            // one try block.
            Logger.logFatal(TAG + " clearAllDbs", e.getMessage());
        }
    }

    /**
     * upgradeDbs
     *
     * <p>Installs missing database files and brings the database structure up to date, depending on the
     * previously installed version. Stores the current version code afterwards.</p>
     */
    public void upgradeDbs()
    {
        File               dbDir = DatabaseHelper.getCacheDir();
        File               logDir = DatabaseHelper.getLogDir();
        Context            appContext = AppReve.getInstance2().getApplicationContext();
        File               inspFile = new File(dbDir, "DbInspection");
        File               logFile = new File(logDir, "DbLogs");
        File               formFile = new File(dbDir, "DbForms");
        // previousVer is whatever the base class stored last. newVersion stays -1 unless the
        // package lookup below succeeds.
        int                previousVer = getPreviousVersion();
        int                newVersion = -1;
        try
        {
            // Reads the installed version code of this package. It drives both the branch below
            // and the value stored at the end.
            newVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException ne)
        {
            Logger.logFatal(TAG, ne.getMessage());
            FirebaseCrashlytics.getInstance().recordException(ne);
        }
        // The three branches work like this: both values above 101 need no install step.
        // previousVer from 1 to 101 with newVersion above 101 updates setup flags. Anything else,
        // such as previousVer 0 or a failed lookup leaving newVersion at -1, copies missing
        // database files. For example, 103 to 110 takes the first branch and 90 to 110 the second.
        if ((previousVer > 101) && (newVersion > 101))
        {
            Logger.logDebug("TCDbAdapter", "PV and Version are both above 101...good to go.");
        }
        else if ((previousVer > 0) && (previousVer <= 101) && (newVersion > 101))
        {
            // Reached for 1 to 101 going above 101. No files are copied on this path.
            Logger.logInfo("TCDbAdapter", "PV < 101, Version > 101. Updating Setup Status.");
            ConfigStore   tcCS = new ConfigStore();
            // Only a completed setup gets its steps marked. Staff, vehicles and templates are each
            // marked only if their table already has rows.
            if (tcCS.getSetupComplete())
            {
                tcCS.setPermissions(Boolean.TRUE);
                if (Staff.getRowCount() > 0)
                {
                    tcCS.setStaff(Boolean.TRUE);
                }
                if (Vehicle.getRowCount() > 0)
                {
                    tcCS.setVehicles(Boolean.TRUE);
                }
                if (TemplateStore.getRowCount() > 0)
                {
                    tcCS.setTemplates(Boolean.TRUE);
                }
            }
        }
        else
        {
            // Each of the three files is copied from assets only when missing. A failed copy logs
            // a warning and does not stop the upgrade.
            if (!inspFile.exists())
            {
                if (!DatabaseHelper.copyAssetToFile(inspFile.getAbsolutePath()))
                {
                    Logger.logWarning(TAG + " installDbs", "Unable to copy inspFile");
                }
            }
            if (!logFile.exists())
            {
                if (!DatabaseHelper.copyAssetToFile(logFile.getAbsolutePath()))
                {
                    Logger.logWarning(TAG + " installDbs", "Unable to copy logFile");
                }
            }
            if (!formFile.exists())
            {
                if (!DatabaseHelper.copyAssetToFile(formFile.getAbsolutePath()))
                {
                    Logger.logWarning(TAG + " installDbs", "Unable to copy formFile");
                }
            }
        }

        // The version gates are cumulative. previousVer 100 runs the blocks below 101, 106 and
        // 108. 101 skips this one but runs the other two. 108 or above runs none of them.
        if (previousVer < 101)
        {
            Logger.logInfo("TCDbAdapter", "PV < 101 -- Verifying and fixing DB structure.");
            createCommandsTable();
            createInspHistoryVehReportsTable();
            createInspHistoryVehTable();
            // The staff table is rebuilt when either column is missing. This comes before the
            // record_version_num and secondary PIN additions below, which that rebuild drops.
            boolean   staffHasXref = hasColumnMatching("staff", "xref_1");
            boolean   staffHasEmployeeId = hasColumnMatching("staff", "customer_employee_id");
            if (!staffHasXref || !staffHasEmployeeId)
            {
                updateStaffTable();  // Drop and recreate
            }
            // Any one of the three vehicle columns missing triggers the rebuild.
            boolean   vehHasXref = hasColumnMatching("vehicles", "xref_1");
            boolean   vehHasAssetTag = hasColumnMatching("vehicles", "veh_asset_tag_1");
            boolean   vehHasAssetNumber = hasColumnMatching("vehicles", "veh_asset_number");
            if (!vehHasXref || !vehHasAssetTag || !vehHasAssetNumber)
            {
                updateVehicleTable();
            }
        }
        if (previousVer < 106)
        {
            Logger.logInfo(TAG, " PV < 106 -- Verifying and fixing DB structure.");
            // The table is created first so that the index check and creation have a table to work
            // on.
            createTemplateImagesTable();
            if (!hasIndex("IDX_TIMAGE_PORTALID"))
            {
                createTemplateImagesIndex();
            }
            createInspHistoryOfflineTable();
            // Runs for every previousVer below 106 without a presence check. It drops and
            // recreates commands with the message column, discarding any rows.
            updateCommandTable();
            // The first two branches above copy no files. So 103 going to 110, for example, gets a
            // missing forms file installed only here.
            if (!formFile.exists())
            {
                if (!DatabaseHelper.copyAssetToFile(formFile.getAbsolutePath()))
                {
                    Logger.logWarning(TAG + " installDbs", "Unable to copy formFile");
                }
            }
        }
        if (previousVer < 108)
        {
            Logger.logInfo(TAG, " PV < 108 -- Verifying and fixing DB structure.");
            // These four steps run for any previousVer below 108.
            updateTemplateTypesTable();
            createTemplatesAltImagesTable();
            updateStaffMetricsTable();
            updateVehiclesModulesTable();
        }
        // From here on, steps are chosen by what the schema lacks rather than by version, so every
        // run checks them.
        boolean   hasOdometer = hasColumnMatching("vehicles", "last_odo_reading");
        boolean   hasOdoLow = hasColumnMatching("vehicles", "expected_low_odo");
        boolean   hasOdoHigh = hasColumnMatching("vehicles", "expected_high_odo");
        // Runs whenever any odometer column is missing, whatever previousVer is.
        if (!hasOdometer || !hasOdoLow || !hasOdoHigh)
        {
            Logger.logInfo(TAG, " PV < 110 -- Verifying and fixing DB structure.");
            updateVehicleTable(); // Adds the odometer columns
        }
        if (!hasColumnMatching("veh_module", "module_type_code"))
        {
            updateVehiclesModulesTable();
        }
        // A missing maintenance table is rebuilt from scratch here, before the checks below read
        // its columns.
        if (!tablesExist("veh_maint_items"))
        {
            recreateMaintItemsTable();
        }
        // Form-table checks and creation go through FormsDatabase. hasColumn is used for the form
        // tables here, while the inspection tables use hasColumnMatching.
        FormsDatabase   formDb = new FormsDatabase();
        if (!formDb.tableExists("form_gps"))
        {
            formDb.createFormGpsTable();
        }
        if (!formDb.tableExists("post_form"))
        {
            formDb.updateFormsTable();
        }
        if (!hasColumn("form_edit", "form_started_by_id"))
        {
            formDb.addColumn("form_edit", "form_started_by_id");
        }
        if (!hasColumn("form_completed", "form_completed_by_id"))
        {
            formDb.addColumn("form_completed", "form_completed_by_id");
        }
        // Despite its name, maintHasMigrated is true when last_update_Ts is absent, and
        // tableExists is true when the table is absent. Either one recreates veh_maint_items and
        // discards its rows. It must come before the veh_maint_items column additions further
        // down.
        boolean   maintHasMigrated = !hasColumnMatching("veh_maint_items", "last_update_Ts");
        boolean   tableExists = !tablesExist("veh_maint_items");
        if (maintHasMigrated || tableExists)
        {
            recreateMaintItemsTable();
        }
        // The three current_inspections columns are each added only if absent, because adding a
        // column that exists would throw.
        if (!hasColumnMatching("current_inspections", "showRepairItemsOnly"))
        {
            addShowRepairItemsColumn();
        }
        if (!hasColumnMatching("current_inspections", "gps_timestamp"))
        {
            addGpsTimestampColumn();
        }
        if (!hasColumnMatching("current_inspections", "tablet_timestamp"))
        {
            addTabletTimestampColumn();
        }
        // These run after any maintenance table rebuild above, because that definition omits both
        // media columns.
        if (!hasColumnMatching("veh_maint_items", "item_media_picture_urls"))
        {
            addItemMediaPictureUrlsColumn();
        }
        if (!hasColumnMatching("veh_maint_items", "item_media_video_urls"))
        {
            addItemMediaVideoUrlsColumn();
        }
        // The vehicles and staff rebuilds above drop this column, so it is re-added here when
        // missing.
        if (!hasColumnMatching("vehicles", "record_version_num"))
        {
            addTextColumnIntDefault("vehicles", "record_version_num", -1);
        }
        if (!hasColumnMatching("staff", "record_version_num"))
        {
            addTextColumnIntDefault("staff", "record_version_num", -1);
        }
        if (!hasColumnMatching("templates", "record_version_num"))
        {
            addTextColumnIntDefault("templates", "record_version_num", -1);
        }
        // record_version_num in form_templates lives in the forms file, so this goes through the
        // forms variant of the helper.
        if (!hasColumn("form_templates", "record_version_num"))
        {
            addFormsTextColumnIntDefault("form_templates", "record_version_num", -1);
        }
        // Both secondary PIN columns are added after any staff rebuild above, since that
        // definition leaves them out.
        if (!hasColumnMatching("staff", "secondary_pin_ck"))
        {
            addTextColumnStringDefault("staff", "secondary_pin_ck", "");
        }
        if (!hasColumnMatching("staff", "secondary_pin_hash"))
        {
            addTextColumnStringDefault("staff", "secondary_pin_hash", "");
        }
        // hasTable guards the case where mde_inspection_types is absent. The name is upper-cased
        // with Locale.US so that case mapping does not depend on the device locale; under some
        // locales "i" does not become "I". The check and the add use the same upper-cased name.
        if (hasTable("mde_inspection_types") && !hasColumnMatching("mde_inspection_types", "record_version_num".toUpperCase(Locale.US)))
        {
            addIntegerColumn("mde_inspection_types", "record_version_num".toUpperCase(Locale.US), -1);
        }
        if (!hasColumnMatching("vehicles", "transitlock_status_code"))
        {
            // New rows and existing rows take Vehicle.FLAG_SET as the column default.
            addTextColumnIntDefault("vehicles", "transitlock_status_code", Vehicle.FLAG_SET);
        }
        // Each comment and repair column of veh_maint_items is added on its own when missing. A
        // table that already has some of them gains only the rest.
        if (!hasColumnMatching("veh_maint_items", "comment_by"))
        {
            addTextColumnStringDefault("veh_maint_items", "comment_by", "");
        }
        if (!hasColumnMatching("veh_maint_items", "comment_date"))
        {
            addTextColumnStringDefault("veh_maint_items", "comment_date", "");
        }
        if (!hasColumnMatching("veh_maint_items", "comment_note"))
        {
            addTextColumnStringDefault("veh_maint_items", "comment_note", "");
        }
        if (!hasColumnMatching("veh_maint_items", "repair_inspection_by"))
        {
            addTextColumnStringDefault("veh_maint_items", "repair_inspection_by", "");
        }
        if (!hasColumnMatching("veh_maint_items", "repair_inspection_comment"))
        {
            addTextColumnStringDefault("veh_maint_items", "repair_inspection_comment", "");
        }
        if (!hasColumnMatching("veh_maint_items", "repair_inspection_date"))
        {
            addTextColumnStringDefault("veh_maint_items", "repair_inspection_date", "");
        }
        if (!hasColumnMatching("veh_maint_items", "repair_inspection_id"))
        {
            addTextColumnIntDefault("veh_maint_items", "repair_inspection_id", -1);
        }
        // Each of the last three additions checks its own table and column, and adds the column
        // only when the check says it is missing.
        if (!hasColumnMatching("current_inspections", "template_ver_num"))
        {
            addTextColumnIntDefault("current_inspections", "template_ver_num", -1);
        }
        if (!hasColumnMatching("insp_history_veh_reports", "insp_user_id"))
        {
            addTextColumnIntDefault("insp_history_veh_reports", "insp_user_id", -1);
        }
        if (!hasColumnMatching("inspection_items", "item_extra"))
        {
            addTextColumnStringDefault("inspection_items", "item_extra", "");
        }
        // Both creates use IF NOT EXISTS, so they run on every upgrade and change nothing when the
        // tables exist.
        createVehicleConfigFlagsTable();
        createVehFlagsIndividualTable();
        // The dedupe step runs only while the unique index is missing, because it empties and
        // refills template_flags before creating that index.
        if (!hasIndex("IDX_UNIQUE_TEMPLATE_FLAGS"))
        {
            removeDuplicateTemplateFlags(); // Also creates the template flags index
        }
        // The version is written only when it changed. If the package lookup failed, newVersion is
        // still -1, and -1 is the value stored.
        if (previousVer != newVersion)
        {
            ConfigStore   tcCS = new ConfigStore();
            tcCS.setPreviousVersion(newVersion);
        }
    }
}
