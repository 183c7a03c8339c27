/*
 * Keeps one row of the current_inspections SQLite table in memory and writes each change straight
 * back to that row. An instance starts with every field at -1; create then inserts a new row and
 * records its _id, or loadInsp copies an existing row in. That step must come first, because every
 * setter and delete find their row with an _id=rowId clause. Static helpers clear the table or
 * load rows as separate instances. Failures caught inside the methods are sent to Crashlytics and
 * the app Logger instead of being thrown.
 */
package com.mivolix.android.transitcheck.inspection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import app.util.Logger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Inspection {
    /**
     * Put in front of every log tag in this class, before the class and method name.
     */
    private static final String logPrefix = "e";

    // database columns for this object
    private Long rowId = null;
    private Integer userId = null;
    private Integer vehicleId = null;
    /**
     * startTimestamp and endTimestamp hold epoch milliseconds when create, startInspection or
     * setStateAndUpdateEndTime writes them.
     */
    private Long startTimestamp = null;
    private Long endTimestamp = null;
    private Integer inspectionType = null;
    private Integer state = null;
    private Integer odometer = null;
    private Integer fuelPercent= null;
    private Integer templateId = null;
    /**
     * Kept in the inspection_id column, apart from the local _id key that rowId mirrors.
     */
    private Long portalId = null;
    private Integer showRepairItemsOnly;
    private Long gpsTimestamp = null;
    private Long tabletTimestamp = null;
    private Integer templateVersion = null;

    // states
    public final static Integer STATE_NOT_STARTED = 0;
    /**
     * These values go into the insp_state column. create writes STATE_NOT_STARTED (0) and
     * startInspection writes STATE_STARTED (2). The -1 set by the constructor lies outside this
     * range and means no state has been loaded.
     */
    public final static Integer STATE_IN_PROGRESS = 1;
    public final static Integer STATE_STARTED = 2;
    public final static Integer STATE_COMPLETE = 3;
    public final static Integer STATE_SUBMITTED = 4;
    public final static Integer STATE_CANCELLED = 5;
    public final static Integer STATE_UPLOADED = 6;

    // object specific variables
    final SQLiteDatabase database;

    /**
     * -1 marks every column as not yet loaded. Until create or loadInsp replaces rowId, updates
     * use the clause _id=-1, which matches no row unless one was stored with that id. Setters then
     * return false but still keep the new value in memory.
     */
    public Inspection(SQLiteDatabase database) {
        super();
        this.database = database;

        rowId = (long) -1;
        userId = -1;
        vehicleId = -1;
        startTimestamp = (long) -1;
        endTimestamp = (long) -1;
        inspectionType = -1;
        state = -1;
        odometer = -1;
        fuelPercent = -1;
        templateId = -1;
        portalId = (long) -1;
        showRepairItemsOnly = -1;
        gpsTimestamp = (long) -1;
        tabletTimestamp = (long) -1;
        templateVersion = -1;

    }

    /**
     * Clear all the rows in the table.
     * 
     * @param database
     * @return boolean
     */
    public static boolean clearAll(SQLiteDatabase database) {
        boolean doReturn = false;
        try {
            // A delete with a null where clause removes every row and returns how many went. That
            // count is never negative, so the result is true whenever the call does not throw.
            if (database.delete("current_inspections", null, null) >= 0) {
                doReturn = true;
            }
        }
        catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(logPrefix + " Inspection clearAll", ex.getMessage());
        }
        return doReturn;

    }

    /**
     * get all records from the database.
     * 
     * @return all inspections, or null if there are none
     */
    public static Inspection[] getAll(SQLiteDatabase database) {
        // Stays null both when the table is empty and when the query throws, so callers cannot
        // tell these two cases apart.
        Inspection[] doReturn = null;
        Cursor c = null;
        try {
            c = database
                    .rawQuery("select _id as ID  from current_inspections;", null);

            // Only the _id column is read here; loadInsp then loads each row with its own query,
            // so n rows cost n+1 queries. The array is sized from getCount, so counter stays
            // inside its bounds.
            if ((c != null) && (!c.isClosed()) && (c.getCount() > 0)) {
                long tempID = -1;
                doReturn = new Inspection[c.getCount()];
                int counter = 0;
                c.moveToFirst();
                do {
                    tempID = c.getLong(c.getColumnIndex("ID"));
                    doReturn[counter] = new Inspection(database);
                    // The boolean from loadInsp is not checked, so an instance whose load found
                    // nothing keeps its constructor values of -1.
                    doReturn[counter].loadInsp(tempID);
                    counter = counter + 1;
                }
                while (c.moveToNext());
            }
        }
        catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(logPrefix + " Inspection getAll", ex.getMessage());
        }
        finally {
            // Closing in finally frees the cursor on both the success path and the exception path.
            if (c != null) {
                c.close();
            }
        }
        return doReturn;

    }

    /**
     * @return complete Inspections
     */
    public static Inspection[] getComplete(SQLiteDatabase database) {
        // Uses the same load-by-id pattern as getAll, filtered on insp_state and returned in
        // ascending _id order. It returns null when no row matches or the query throws.
        Inspection[] doReturn = null;
        String getQuery = "select _id as ID  from current_inspections where INSP_STATE="
                + (Inspection.STATE_IN_PROGRESS) + " ORDER BY _id";

        Cursor c = null;
        try {
            c = database.rawQuery(getQuery, null);

            if ((c != null) && (!c.isClosed()) && (c.getCount() > 0)) {
                long tempID = -1;
                doReturn = new Inspection[c.getCount()];
                int counter = 0;
                c.moveToFirst();
                do {
                    tempID = c.getLong(c.getColumnIndex("ID"));
                    doReturn[counter] = new Inspection(database);
                    doReturn[counter].loadInsp(tempID);
                    counter = counter + 1;
                }
                while (c.moveToNext());
            }
        }
        catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(logPrefix + " Inspection getComplete", ex.getMessage());
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return doReturn;
    }

    /**
     * Set the type, and update to the DB
     * 
     * @param inspecType
     *            type
     * @return boolean true if succesful
     */
    public synchronized Boolean setType(Integer inspecType) {
        Boolean didStore = false;
        // This is the write-through pattern every setter shares. The field changes first, so it
        // keeps the new value even when the database is null, closed or read-only and nothing is
        // written. The result is true only if the update touched at least one row.
        this.inspectionType = inspecType;

        if ((database != null) && (database.isOpen()) && (!database.isReadOnly())) {
            try {
                final ContentValues updateValues = new ContentValues();

                updateValues.put("insp_type", inspectionType);

                // rowId goes into the where clause as text, so for rowId 42 the clause reads
                // _id=42.
                int rowsAffected = database.update("current_inspections", updateValues,
                        ("_id=" + rowId.toString()), null);
                if (rowsAffected > 0) {
                    didStore = true;
                }

            }
            catch (Exception ex) {
                // When update throws, the field drops to -1, so the in-memory copy does not claim
                // a value the row may not hold.
                FirebaseCrashlytics.getInstance().recordException(ex);
                inspectionType = -1;
                Logger.logFatal(logPrefix + " Inspection setType", ex.getMessage());

            }
        }

        // The outcome is logged whether or not the update ran, tagged with the row id, or with
        // null when rowId is null.
        Logger.logStoreResultText(logPrefix + " Inspection setType", didStore, (null != rowId ? rowId.toString() : null));

        return didStore;
    }

    /**
     * Writes template_ver_num under the same rules as setType; an exception resets templateVersion
     * to -1.
     */
    public synchronized Boolean setTemplateVersionNumber(Integer templateVersionNumber) {
        Boolean didStore = false;
        this.templateVersion = templateVersionNumber;

        if ((database != null) && (database.isOpen()) && (!database.isReadOnly())) {
            try {
                final ContentValues updateValues = new ContentValues();

                updateValues.put("template_ver_num", templateVersion);

                int rowsAffected = database.update("current_inspections", updateValues,
                        ("_id=" + rowId.toString()), null);
                if (rowsAffected > 0) {
                    didStore = true;
                }

            }
            catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                templateVersion = -1;
                Logger.logFatal(logPrefix + " Inspection setTemplateVersionNumber", ex.getMessage());

            }
        }

        Logger.logStoreResultText(logPrefix + " Inspection setTemplateVersionNumber", didStore, (null != rowId ? rowId.toString() : null));

        return didStore;
    }

    /**
     * Writes insp_template; an exception from update resets templateId to -1.
     */
    public synchronized Boolean setTemplateUsed(final int template_id) {
        Boolean didStore = false;
        this.templateId = template_id;

        if ((database != null) && (database.isOpen()) && (!database.isReadOnly())) {
            try {
                final ContentValues updateValues = new ContentValues();

                updateValues.put("insp_template", templateId);

                int rowsAffected = database.update("current_inspections", updateValues,
                        ("_id=" + rowId.toString()), null);
                if (rowsAffected > 0) {
                    didStore = true;
                }

            }
            catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                templateId = -1;
                Logger.logFatal(logPrefix + " Inspection setTemplateUsed", ex.getMessage());
            }
        }

        Logger.logStoreResultText(logPrefix + " Inspection setTemplateUsed", didStore, (null != rowId ? rowId.toString() : null));

        return didStore;
    }

    /**
     * Set the State, and update to the DB
     * 
     * @param state_in
     *            state
     * @return boolean true if succesful
     */
    public synchronized Boolean setState(Integer state_in) {
        // Accepts any Integer, not only the STATE_ constants, and checks no transition from the
        // current state.
        Boolean didStore = false;
        this.state = state_in;

        if ((database != null) && (database.isOpen()) && (!database.isReadOnly())) {
            try {
                final ContentValues updateValues = new ContentValues();

                updateValues.put("insp_state", state_in);

                int rowsAffected = database.update("current_inspections", updateValues,
                        ("_id=" + rowId.toString()), null);
                if (rowsAffected > 0) {
                    didStore = true;
                }

            }
            catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                state = -1;
                Logger.logFatal(logPrefix + " Inspection setState", ex.getMessage());

            }
        }

        Logger.logStoreResultText(logPrefix + " Inspection setState", didStore, (null != rowId ? rowId.toString() : null));

        return didStore;
    }

    public synchronized Boolean setStateAndUpdateEndTime(Integer state_in) {
        Long endTime = (new java.util.Date()).getTime();

        Boolean didStore = false;
        this.state = state_in;

        if ((database != null) && (database.isOpen()) && (!database.isReadOnly())) {
            try {
                final ContentValues updateValues = new ContentValues();
                // End time and state go into one ContentValues, so a single update changes both
                // columns together. Only state changes in memory here.
                updateValues.put("end_timestamp", endTime);
                updateValues.put("insp_state", state_in);

                int rowsAffected = database.update("current_inspections", updateValues,
                        ("_id=" + rowId.toString()), null);
                if (rowsAffected > 0) {
                    didStore = true;
                }

            }
            catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                state = -1;
                Logger.logFatal(logPrefix + " Inspection setStateAndUpdateEndTime", ex.getMessage());

            }
        }

        Logger.logStoreResultText(logPrefix + " Inspection setStateAndUpdateEndTime", didStore, (null != rowId ? rowId.toString() : null));

        return didStore;
    }

    /**
     * Set the Vehicle, and update to the DB
     * 
     * @param vehicle_id
     *            vehicleId
     * @return boolean true if succesful
     */
    public synchronized Boolean setVehicle(Integer vehicle_id) {
        // Writes vehicle_id; an exception from update resets vehicleId to -1.
        Boolean didStore = false;
        this.vehicleId = vehicle_id;

        if ((database != null) && (database.isOpen()) && (!database.isReadOnly())) {
            try {
                final ContentValues updateValues = new ContentValues();

                updateValues.put("vehicle_id", vehicle_id);

                int rowsAffected = database.update("current_inspections", updateValues,
                        ("_id=" + rowId.toString()), null);
                if (rowsAffected > 0) {
                    didStore = true;
                }

            }
            catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                vehicleId = -1;
                Logger.logFatal(logPrefix + " Inspection setVehicle", ex.getMessage());

            }
        }

        Logger.logStoreResultText(logPrefix + " Inspection setVehicle", didStore, (null != rowId ? rowId.toString() : null));

        return didStore;
    }

    /**
     * Stores the current time as start time and marks this inspection as started.
     */
    public void startInspection() {
        // Unlike the setters, this method is not synchronized, returns nothing and logs no store
        // result, and it ignores the number of rows updated.
        Long startTime_ms = (new java.util.Date()).getTime();

        if ((database != null) && (database.isOpen()) && (!database.isReadOnly())) {
            try {
                final ContentValues updateValues = new ContentValues();

                updateValues.put("start_timestamp", startTime_ms);
                // The row moves to STATE_STARTED in the same update as the start time. The
                // in-memory state and startTimestamp are left alone, so getState and
                // getStartTimestamp return their earlier values until loadInsp rereads the row.
                updateValues.put("insp_state", STATE_STARTED);

                database.update("current_inspections", updateValues, ("_id=" + rowId.toString()),
                        null);

            }
            catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                // After an exception rowId becomes -1, so later setters and delete on this
                // instance use _id=-1 instead of the original row.
                rowId = (long) -1;
                Logger.logFatal(logPrefix + " Inspection startInspection", ex.getMessage());

            }
        }
    }

    /**
     * delete this inspection
     **/
    public Boolean delete() {
        // Runs without the open and read-only checks the setters make. Any exception thrown inside
        // the try, such as one from a closed database, is caught and gives false.
        Boolean didStore = false;

        {
            // For rowId 42 this builds _id=42; with a trailing semicolon.
            String WHERE = ("_id=" + rowId.toString() + ";");

            try {
                int rowsAffected = database.delete("current_inspections", WHERE, null);
                // Fields are cleared only after at least one row was removed. If nothing was
                // deleted, the instance still describes its row.
                if (rowsAffected > 0) {
                    didStore = true;

                    rowId = null;
                    userId = null;
                    vehicleId = null;
                    startTimestamp = null;
                    endTimestamp = null;
                    inspectionType = null;
                    state = null;
                    showRepairItemsOnly = null;
                    gpsTimestamp = null;
                    tabletTimestamp = null;
                    templateVersion = null;
                }

            }
            catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(logPrefix + " Inspection delete", ex.getMessage());

            }
        }

        return didStore;
    }

    /**
     * The getters read only the in-memory copy and never query the database, so they show the last
     * load, create or setter call on this instance.
     */
    public synchronized Long getEndTimestamp() {
        return endTimestamp;
    }

    public synchronized Integer getFuelPercent() {
        return fuelPercent;
    }

    /**
     * Returns a primitive long, so the boxed field is unboxed on each call.
     */
    public synchronized long getGpsTimestamp() {
        return gpsTimestamp;
    }

    public synchronized Long getRowId() {
        return rowId;
    }

    public synchronized Integer getOdometer() {
        return odometer;
    }

    public synchronized Long getPortalId() {
        return portalId;
    }

    public synchronized Integer getShowRepairItemsOnly() {
        return showRepairItemsOnly;
    }

    public synchronized Long getStartTimestamp() {
        return startTimestamp;
    }

    public synchronized Integer getState() {
        return state;
    }

    public synchronized Long getTabletTimestamp() {
        return tabletTimestamp;
    }

    public synchronized Integer getTemplateId() {
        return templateId;
    }

    public synchronized Integer getTemplateVersion() {
        return templateVersion;
    }

    public synchronized Integer getInspectionType() {
        return inspectionType;
    }

    public synchronized Integer getUserId() {
        return userId;
    }

    public synchronized Integer getVehicleId() {
        return vehicleId;
    }

    /**
     * Loads the row with the given id into this object.
     */
    public Boolean loadInsp(Long loadID) {
        // Each column gets a short alias, and the cursor reads below look columns up by those
        // aliases, so any alias renamed here must be renamed there too. loadID is turned into text
        // before the try, so it must not be null.
        String getQuery = "select _id as id, user_id as user, vehicle_id as vehicle, "
                + "start_timestamp as starttime, end_timestamp as endtime, "
                + "insp_type as type, insp_template, insp_state, " + "showRepairItemsOnly as repairItemsOnly, "
                + "gps_timestamp as gps_time, tablet_timestamp as tablet_time, "
                + "observed_fuel_pct as fuel, " + "inspection_id as pid, " + "template_ver_num as temp_ver_num, "
                + "observed_odo as odo from " + "current_inspections where _id=" + loadID.toString();

        Cursor c = null;
        boolean doReturn = false;
        try {
            c = database.rawQuery(getQuery, null);

            // If no row has that _id, the method returns false and leaves every field as it was,
            // for example the -1 values from the constructor.
            if ((c != null) && (!c.isClosed()) && (c.getCount() > 0)) {
                c.moveToFirst();

                // The cursor values overwrite every field, rowId included, so after a successful
                // load this instance addresses exactly the row it read.
                this.rowId = c.getLong(c.getColumnIndex("id"));
                this.userId = c.getInt(c.getColumnIndex("user"));
                this.vehicleId = c.getInt(c.getColumnIndex("vehicle"));
                this.startTimestamp = c.getLong(c.getColumnIndex("starttime"));
                this.endTimestamp = c.getLong(c.getColumnIndex("endtime"));
                this.inspectionType = c.getInt(c.getColumnIndex("type"));
                this.templateId = c.getInt(c.getColumnIndex("insp_template"));
                this.state = c.getInt(c.getColumnIndex("insp_state"));
                this.fuelPercent = c.getInt(c.getColumnIndex("fuel"));
                this.odometer = c.getInt(c.getColumnIndex("odo"));
                this.portalId = c.getLong(c.getColumnIndex("pid"));
                this.showRepairItemsOnly = c.getInt(c.getColumnIndex("repairItemsOnly"));
                this.gpsTimestamp = c.getLong(c.getColumnIndex("gps_time"));
                this.tabletTimestamp = c.getLong(c.getColumnIndex("tablet_time"));
                this.templateVersion = c.getInt(c.getColumnIndex("temp_ver_num"));

                doReturn = true;
            }
        }
        catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(logPrefix + " Inspection loadInsp", ex.getMessage());
        }
        finally {
            if (c != null) {
                c.close();
            }

        }
        return doReturn;
    }

    /**
     * Create an inspection for a user for a certain vehicle
     * 
     * @param inUserId
     *            user id
     * @param inVehicleId
     *            vehicle id
     */
    public void create(Integer inUserId, Integer inVehicleId) {
        // userId and vehicleId are stored in memory first, so they stay set even when the database
        // cannot be written and no row is inserted.
        this.userId = inUserId;
        this.vehicleId = inVehicleId;

        if ((database != null) && (database.isOpen()) && (!database.isReadOnly())) {
            long newRowID = -1;
            try {
                final ContentValues insertValues = new ContentValues();

                insertValues.put("start_timestamp", Long.valueOf(System.currentTimeMillis()));
                insertValues.put("user_id", this.userId);
                insertValues.put("vehicle_id", this.vehicleId);
                // A new row starts in STATE_NOT_STARTED with the current time as start_timestamp;
                // startInspection later overwrites both columns. The in-memory state and
                // startTimestamp keep their constructor values until loadInsp reads the row back.
                insertValues.put("insp_state", STATE_NOT_STARTED);

                // CONFLICT_REPLACE replaces any existing row that clashes on a unique constraint
                // instead of failing. The returned row id, or -1 when the insert fails without
                // throwing, becomes rowId for every later update.
                newRowID = database.insertWithOnConflict("current_inspections", null, insertValues,
                        SQLiteDatabase.CONFLICT_REPLACE);

                this.rowId = newRowID;

            }
            catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(logPrefix + " Inspection startInspection", ex.getMessage());

            }
        }
    }

    /**
     * Writes observed_fuel_pct with no range check, so any Integer is stored, not only 0 to 100.
     * An exception from update resets fuelPercent to -1.
     */
    public synchronized boolean setFuel(Integer fuelPercentage) {
        boolean didStore = false;
        this.fuelPercent = fuelPercentage;

        if ((database != null) && (database.isOpen()) && (!database.isReadOnly())) {
            try {
                final ContentValues updateValues = new ContentValues();

                updateValues.put("observed_fuel_pct", this.fuelPercent);

                int rowsAffected = database.update("current_inspections", updateValues,
                        ("_id=" + rowId.toString()), null);
                if (rowsAffected > 0) {
                    didStore = true;
                }

            }
            catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                this.fuelPercent = -1;
                Logger.logFatal(logPrefix + " Inspection setFuel", ex.getMessage());

            }
        }

        Logger.logStoreResultText(logPrefix + " Inspection setFuel", didStore, (null != rowId ? rowId.toString() : null));

        return didStore;
    }

    /**
     * Writes gps_timestamp from the value the caller passes in; no clock is read here.
     */
    public synchronized Boolean setGpsTimestamp(final long incomingGpsTimestamp) {
        Boolean didStore = false;
        this.gpsTimestamp = incomingGpsTimestamp;

        if ((database != null) && (database.isOpen()) && (!database.isReadOnly())) {
            try {
                final ContentValues updateValues = new ContentValues();

                updateValues.put("gps_timestamp", this.gpsTimestamp);

                int rowsAffected = database.update("current_inspections", updateValues,
                        ("_id=" + rowId.toString()), null);
                if (rowsAffected > 0) {
                    didStore = true;
                }

            }
            catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                state = -1;
                Logger.logFatal(logPrefix + " Inspection setGpsTimestamp", ex.getMessage());

            }
        }

        Logger.logStoreResultText(logPrefix + " Inspection setGpsTimestamp", didStore, (null != rowId ? rowId.toString() : null));

        return didStore;
    }

    /**
     * Writes observed_odo without comparing it to any earlier reading. An exception from update
     * resets odometer to -1.
     */
    public synchronized boolean setOdo(Integer odoValue) {
        boolean didStore = false;
        this.odometer = odoValue;

        if ((database != null) && (database.isOpen()) && (!database.isReadOnly())) {
            try {
                final ContentValues updateValues = new ContentValues();

                updateValues.put("observed_odo", this.odometer);

                int rowsAffected = database.update("current_inspections", updateValues,
                        ("_id=" + rowId.toString()), null);
                if (rowsAffected > 0) {
                    didStore = true;
                }

            }
            catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                this.odometer = -1;
                Logger.logFatal(logPrefix + " Inspection setOdo", ex.getMessage());

            }
        }

        Logger.logStoreResultText(logPrefix + " Inspection setOdo", didStore, (null != rowId ? rowId.toString() : null));

        return didStore;
    }

    /**
     * Puts the value in the inspection_id column, which is apart from the local _id that rowId
     * holds. An exception from update resets portalId to -1.
     */
    public synchronized boolean setPortalId(final long thePortalId) {
        boolean didStore = false;
        this.portalId = thePortalId;

        if ((database != null) && (database.isOpen()) && (!database.isReadOnly())) {
            try {
                final ContentValues updateValues = new ContentValues();

                updateValues.put("inspection_id", this.portalId);

                int rowsAffected = database.update("current_inspections", updateValues,
                        ("_id=" + rowId.toString()), null);
                if (rowsAffected > 0) {
                    didStore = true;
                }

            }
            catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                this.portalId = (long) -1;
                Logger.logFatal(logPrefix + " Inspection setPortalId", ex.getMessage());

            }
        }

        Logger.logStoreResultText(logPrefix + " Inspection setPortalId", didStore, (null != rowId ? rowId.toString() : null));

        return didStore;
    }

    /**
     * Writes the int as given to the showRepairItemsOnly column; nothing limits it to particular
     * values, and an exception resets the field to -1.
     */
    public synchronized boolean setShowRepairItemsOnly(final int incomingShowRepairItemsOnly) {
        boolean didStore = false;
        this.showRepairItemsOnly = incomingShowRepairItemsOnly;

        if ((database != null) && (database.isOpen()) && (!database.isReadOnly())) {
            try {
                final ContentValues updateValues = new ContentValues();

                updateValues.put("showRepairItemsOnly", this.showRepairItemsOnly);

                int rowsAffected = database.update("current_inspections", updateValues,
                        ("_id=" + rowId.toString()), null);
                if (rowsAffected > 0) {
                    didStore = true;
                }

            }
            catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                this.showRepairItemsOnly = -1;
                Logger.logFatal(logPrefix + " Inspection setShowRepairItemsOnly", ex.getMessage());

            }
        }

        Logger.logStoreResultText(logPrefix + " Inspection setShowRepairItemsOnly", didStore, (null != rowId ? rowId.toString() : null));

        return didStore;
    }

    /**
     * Writes tablet_timestamp from the value the caller passes in, under the same open, read-only
     * and row-count rules as the other setters.
     */
    public synchronized Boolean setTabletTimestamp(final long incomingTabletTimestamp) {
        Boolean didStore = false;
        this.tabletTimestamp = incomingTabletTimestamp;

        if ((database != null) && (database.isOpen()) && (!database.isReadOnly())) {
            try {
                final ContentValues updateValues = new ContentValues();

                updateValues.put("tablet_timestamp", this.tabletTimestamp);

                int rowsAffected = database.update("current_inspections", updateValues,
                        ("_id=" + rowId.toString()), null);
                if (rowsAffected > 0) {
                    didStore = true;
                }

            }
            catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                state = -1;
                Logger.logFatal(logPrefix + " Inspection setTabletTimestamp", ex.getMessage());

            }
        }

        Logger.logStoreResultText(logPrefix + " Inspection setGpsTimestamp", didStore, (null != rowId ? rowId.toString() : null));

        return didStore;
    }
}
