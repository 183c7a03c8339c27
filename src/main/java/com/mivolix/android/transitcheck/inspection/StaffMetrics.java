package com.mivolix.android.transitcheck.inspection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.Logger;

/**
 * This model handles the vehicle metrics information stored
 * locally for an inspection.
 *
 */
public class StaffMetrics {
    private static final String LOG_TAG = "p";
    private Integer staffId = null;
    private Integer vehicleId = null;
    private Long inspectionId = null;
    /**
     * Set to the current epoch milliseconds by both constructors. getByInspection overwrites it
     * with the stored value.
     */
    private Long retrieveTs;
    private Integer idleTime = null;
    private Integer maxSpeedMph = null;
    private Float maxDecelerationRate = null;
    private Float maxAccelerationRate = null;
    private Integer pctTimeGt75Tps = null;
    private Float tripFuel = null;
    private Float tripDistance = null;

    private final SQLiteDatabase database;

    /**
     * [INTERNAL]: Prepares class variables, record timestamp, etc...
     *
     * @param params SQLiteDatabase
     */
    private StaffMetrics(SQLiteDatabase params) {
        // Used only by getByInspection, which fills every field from the cursor before handing the
        // object out.
        this.database = params;
        this.retrieveTs = System.currentTimeMillis();
    }

    /**
     * This constructor acts as an alternative constructor to the
     * default object constructor.  It prepares the object for
     * immediate use by the caller.
     *
     * @param params SQLiteDatabase
     * @param userId int
     * @param vehicleId int
     * @param inspectionId long
     */
    public StaffMetrics(SQLiteDatabase params, int userId, int vehicleId, long inspectionId) {
        // Every metric field starts as null. store() writes nothing until trip fuel and trip
        // distance have been set through their setters.
        this.database = params;
        this.staffId = userId;
        this.vehicleId = vehicleId;
        this.inspectionId = inspectionId;
        this.retrieveTs = System.currentTimeMillis();
    }

    /**
     * Deletes every staff_metrics row. Returns true when the delete completes, even if no rows
     * existed.
     */
    public static boolean clearAll(SQLiteDatabase params) {
        boolean hasBeenCleared = false;

        try {
            int result = params.delete("staff_metrics", null, null);
            hasBeenCleared = (result >= 0);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(LOG_TAG +"StaffMetrics clearAll", ex.getMessage());
        }

        return hasBeenCleared;
    }

    /**
     * A null userId throws NullPointerException before the try block and reaches the caller.
     */
    public static boolean clearUser(SQLiteDatabase params, Integer userId) {
        String qry = "staff_id="+ userId.toString();
        String[] queryParams = null;
        boolean hasBeenCleared = false;

        try {
            int result = params.delete("staff_metrics", qry, queryParams);
            hasBeenCleared = (result >= 0);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(LOG_TAG +"StaffMetrics", ex.getMessage());
        }

        return hasBeenCleared;
    }

    /**
     * This method returns a StaffMetrics object associated with the
     * inspection identifier of the local record or null when no inspection
     * data is available for the specified identifier passed in.
     *
     * @param database SQLiteDatabase
     * @param inspectionId Long
     * @return StaffMetrics|null
     */
    public static StaffMetrics getByInspection(SQLiteDatabase database, Long inspectionId) {
        StaffMetrics metrics = null;
        // The columns are read back by their aliases ("ID", "vid", "dts", ...), so renaming a
        // column means updating the alias or the getColumnIndex name. A null inspectionId throws
        // before the try block.
        String sql = "select staff_id as ID, inspection_id as insp, vehicle_id as vid, obd_retrieve_ts as dts, "+
                "obd_idle_time as i, obd_max_speed_mph as s, obd_max_deceleration_rate as d, obd_max_acceleration_rate as a, "+
                "obd_pct_time_gt_75_tps as tp, obd_trip_fuel as f, obd_trip_distance as td from staff_metrics where inspection_id="+ inspectionId.toString();
        Cursor cursor = null;

        // Like the other readers, this requires an open, writable database and otherwise returns
        // null.
        if (database.isOpen() && !database.isReadOnly()) {
            try {
                cursor = database.rawQuery(sql, null);

                if (null != cursor && !cursor.isClosed() && 0 < cursor.getCount()) {
                    StaffMetrics found = new StaffMetrics(database);

                    // If several rows share the inspection id, only the first is returned.
                    cursor.moveToFirst();
                    found.setStaffId(cursor.getInt(cursor.getColumnIndex("ID")));
                    found.setVehicleId(cursor.getInt(cursor.getColumnIndex("vid")));
                    found.setInspectionId(cursor.getLong(cursor.getColumnIndex("insp")));
                    found.setRetrieveTs(cursor.getLong(cursor.getColumnIndex("dts")));

                    found.setIdleTime(cursor.getInt(cursor.getColumnIndex("i")));
                    found.setMaxSpeedMph(cursor.getInt(cursor.getColumnIndex("s")));
                    found.setMaxDecelerationRate(cursor.getFloat(cursor.getColumnIndex("d")));
                    found.setMaxAccelerationRate(cursor.getFloat(cursor.getColumnIndex("a")));
                    found.setPctTimeGt75Tps(cursor.getInt(cursor.getColumnIndex("tp")));
                    found.setTripFuel(cursor.getFloat(cursor.getColumnIndex("f")));
                    found.setTripDistance(cursor.getFloat(cursor.getColumnIndex("td")));
                    // Only handed out once every column has been read
                    metrics = found;
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(LOG_TAG + " StaffMetrics get", ex.getMessage());
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        } else {
            Logger.logFatal(LOG_TAG +" StaffMetrics get", "DB is closed or Read-Only.");
        }
        return metrics;
    }

    private void setStaffId(Integer paramValue) {
        this.staffId = paramValue;
    }

    private void setInspectionId(Long paramValue) {
        this.inspectionId = paramValue;
    }

    private void setRetrieveTs(Long paramValue) {
        this.retrieveTs = paramValue;
    }

    private void setVehicleId(Integer paramValue) {
        this.vehicleId = paramValue;
    }

    /**
     * This method returns the maximum acceleration rate value for
     * this model instance.
     *
     * @return Float
     */
    public Float getMaxAccelerationRate() {
        return maxAccelerationRate;
    }

    /**
     * This method returns the maximum deceleration rate value for
     * this model instance.
     *
     * @return Float
     */
    public Float getMaxDecelerationRate() {
        return maxDecelerationRate;
    }

    /**
     * This method returns the total trip distance for this model
     * instance.
     *
     * @return Float
     */
    public Float getTripDistance() {
        return tripDistance;
    }

    /**
     * This method returns the total trip fuel value for this
     * model instance.
     *
     * @return Float
     */
    public Float getTripFuel() {
        return tripFuel;
    }

    /**
     * This method returns the staff-id integer value associated with
     * this model instance.
     *
     * @return Integer
     */
    public Integer getStaffId() {
        return staffId;
    }

    /**
     * This method returns the idle time value for this
     * model instance.
     *
     * @return Integer
     */
    public Integer getIdleTime() {
        return idleTime;
    }

    /**
     * This method returns the maximum speed value for
     * this model instance.
     *
     * @return Integer
     */
    public Integer getMaxSpeedMph() {
        return maxSpeedMph;
    }

    /**
     * This method returns the timestamp of when this
     * data was collected.
     *
     * @return Long
     */
    public Long getRetrieveTs() {
        return retrieveTs;
    }

    /**
     * This method returns the percent-time value for this
     * model instance.
     *
     * @return Integer
     */
    public Integer getPctTimeGt75Tps() {
        return pctTimeGt75Tps;
    }

    /**
     * This method returns the vehicle identifier associated with
     * this model instance.
     *
     * @return Integer
     */
    public Integer getVehicleId() {
        return vehicleId;
    }

    /**
     * This method sets the maximum acceleration rate value for
     * this model instance.
     *
     * @param value Float
     */
    public void setMaxAccelerationRate(Float value) {
        maxAccelerationRate = value;
    }

    /**
     * This method sets the maximum deceleration rate for this
     * model instance.
     *
     * @param value Float
     */
    public void setMaxDecelerationRate(Float value) {
        maxDecelerationRate = value;
    }

    /**
     * This method sets the total trip distance value for this
     * model instance.
     *
     * @param value Float
     */
    public void setTripDistance(Float value) {
        tripDistance = value;
    }

    /**
     * This method sets the total trip fuel value for this
     * model instance.
     *
     * @param value Float
     */
    public void setTripFuel(Float value) {
        tripFuel = value;
    }

    /**
     * This method sets the idle-time value for this model
     * instance.
     *
     * @param value Integer
     */
    public void setIdleTime(Integer value) {
        idleTime = value;
    }

    /**
     * This method sets the maximum speed value for this
     * model instance.
     *
     * @param value Integer
     */
    public void setMaxSpeedMph(Integer value) {
        maxSpeedMph = value;
    }

    /**
     * This method sets the percent-time value of this
     * model instance.
     *
     * @param value Integer
     */
    public void setPctTimeGt75Tps(Integer value) {
        pctTimeGt75Tps = value;
    }

    /**
     * [INTERNAL]: Stores the current state of this model to the
     * local database, ignoring rows that already exist.
     *
     * @return Boolean
     */
    public Boolean store() {
        boolean hasBeenStored = false;

        if (null != database &&  database.isOpen() && !database.isReadOnly()) {
            try {
                ContentValues row = new ContentValues();

                // Trip fuel, trip distance, staff id and timestamp are required. Vehicle id,
                // inspection id and the other metrics may be null and are then written as NULL.
                if (null != this.tripFuel && null != this.tripDistance && null != this.staffId && null != this.retrieveTs) {
                    row.put("staff_id", this.staffId);
                    row.put("vehicle_id", this.vehicleId);
                    row.put("inspection_id", this.inspectionId);
                    row.put("obd_retrieve_ts", this.retrieveTs);

                    row.put("obd_idle_time", this.idleTime);
                    row.put("obd_max_speed_mph", this.maxSpeedMph);
                    row.put("obd_max_deceleration_rate", this.maxDecelerationRate);
                    row.put("obd_max_acceleration_rate", this.maxAccelerationRate);
                    row.put("obd_pct_time_gt_75_tps", this.pctTimeGt75Tps);
                    row.put("obd_trip_fuel", this.tripFuel);
                    row.put("obd_trip_distance", this.tripDistance);


                    // Unlike the flag, menu and role models, there is no update fallback. When the
                    // insert is ignored, the existing row stays unchanged and false is returned.
                    long id = database.insertWithOnConflict("staff_metrics", null, row, SQLiteDatabase.CONFLICT_IGNORE);
                    if (-1 != id) {
                        hasBeenStored = true;
                    }
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(LOG_TAG +" StaffMetrics storeRow", ex.getMessage());
            }
        } else {
            // A null, closed or read-only database skips the write and reports false.
            hasBeenStored = false;
        }

        Logger.logStoreResult(LOG_TAG +" StaffMetrics", hasBeenStored, staffId);
        return hasBeenStored;
    }
}
