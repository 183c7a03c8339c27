/*
 * Mirrors one row of the "gps" table as an in-memory point. A point is either built by the public
 * constructor and written with storeRow, or loaded by getAll through the private constructor and
 * the setters. storeRow first tries an insert that ignores conflicts, and if the insert is
 * rejected it updates the row with the same datetime_stamp, so the timestamp acts as the fallback
 * match key. delete removes the row by id, so id must come from getAll or from a successful
 * insert. Database errors are caught, sent to Crashlytics and logged, and the caller gets false or
 * null.
 */
package com.mivolix.android.transitcheck.inspection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.util.Logger;

public class GpsPoint {
    /**
     * Stays null until getAll loads the row or storeRow's insert succeeds; delete builds its where
     * clause from this value.
     */
    private Long id = null;
    private String source = null;
    private Long timestamp = null;                 //Unix time
    private Double longitude = null;
    private Double latitude = null;
    private Double altitude = null;
    private Float accuracy = null;
    private Float speed = null;
    private Float bearing = null;

    /**
     * Fixed at construction; storeRow and delete run against this handle, while the static methods
     * take their own database argument.
     */
    private final SQLiteDatabase database;

    private final static String logTag = "c";

    //Private Constructor. This is needed by loading methods and is private to prevent public use.
    private GpsPoint(
            @NotNull SQLiteDatabase db) {
        // Every data field stays null here until getAll fills it through the setters.
        database = db;
    }

    /**
     * *
     * Constructor for a new GPS point.  Store the new point after construction using storeRow() method.
     *  @param source, empty String or the GPS source.
     * @param db, SQLiteDatabase, an open database instance
     * @param timestamp, the Unix time
     * @param longitude the longitude
     * @param latitude the latitude
     * @param altitude the altitude
     * @param accuracy the accuracy
     * @param speed the speed
     * @param bearing the bearing
     */
    public GpsPoint(
            @Nullable SQLiteDatabase db, @NotNull String source, @NotNull long timestamp,
            @Nullable double longitude, @Nullable  double latitude, @Nullable double altitude,
            @Nullable float accuracy, @Nullable float speed, @Nullable float bearing) {

        // The primitive arguments are boxed into the fields, so every measurement is non-null
        // after this constructor; id is left null until storeRow inserts the row.
        this.source = source;
        this.database = db;
        this.timestamp = timestamp;
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.speed = speed;
        this.bearing = bearing;
    }

    /**
     * Removes all GPS points from the underlying database table
     * This does not change any in-memory GPS Points.
     *
     * @param db an active SQLiteDatabase instance
     * @return true, unless an error occurred
     */
    @SuppressWarnings("unused")
    public static boolean clearAll(
            @Nullable final SQLiteDatabase db) {
        boolean result;

        result = false;
        try {
            // A null where clause deletes every row and returns the count removed, which is never
            // negative, so the result is true whenever no exception occurs; a null db throws
            // inside the try and yields false.
            if(0 <= db.delete("gps",
                              null,
                              null)) {
                result = true;
            }
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(logTag + " clearAll", e.getMessage());
        }

        return result;
    }

    /**
     * Retrieve all GPS Points from the database
     * @return the GPS Points, ordered by timestamp
     */
    @Nullable
    public static GpsPoint[] getAll(
            @Nullable final SQLiteDatabase db) {
        GpsPoint[] result;
        String query;
        GpsPoint gpsPoint;
        Cursor cursor = null;
        int index;

        result = null;
        // Ascending order by datetime_stamp makes the returned array chronological, oldest point
        // first.
        query = "select * from gps order by datetime_stamp asc ";
        try {
            cursor = db.rawQuery(query,
                                 null);
            // An empty table leaves result null rather than an empty array, so callers must check
            // for null.
            if((null != cursor)
                    && !cursor.isClosed()
                    && (0 < cursor.getCount())) {

                // The array is sized from the row count, and index advances once per row, so it
                // ends equal to getCount.
                result = new GpsPoint[cursor.getCount()];
                index = 0;
                cursor.moveToFirst();
                do {
                    gpsPoint = new GpsPoint(db);
                    result[index] = gpsPoint;

                    // Columns are looked up by their table names, which works because the query
                    // selects every column under its own name.
                    gpsPoint.setId(cursor.
                                           getLong(cursor.getColumnIndex("_id")));
                    gpsPoint.setSource(cursor.
                                               getString(cursor.getColumnIndex("gps_source")));
                    gpsPoint.setTimestamp(cursor.
                                                  getLong(cursor.getColumnIndex("datetime_stamp")));
                    gpsPoint.setLongitude(cursor.
                                                  getDouble(cursor.getColumnIndex("longitude")));
                    gpsPoint.setLatitude(cursor.
                                                 getDouble(cursor.getColumnIndex("latitude")));
                    gpsPoint.setAltitude(cursor.
                                                 getDouble(cursor.getColumnIndex("altitude")));
                    gpsPoint.setAccuracy(cursor.
                                                 getFloat(cursor.getColumnIndex("accuracy")));
                    gpsPoint.setSpeed(cursor.
                                              getFloat(cursor.getColumnIndex("speed")));
                    gpsPoint.setBearing(cursor.
                                                getFloat(cursor.getColumnIndex("bearing")));
                    ++index;
                } while(cursor.moveToNext());
            }
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(logTag + " getAll", e.getMessage());
        } finally {
            // The cursor is closed on both the normal and the exception path; a partly filled
            // array is still returned if a row fails midway.
            if(null != cursor) {
                cursor.close();
            }
        }

        return result;
    }

    public boolean delete(){
        boolean result;
        int temp;
        String where;

        where = "_id=" + id.toString();
        result = false;
        try {
            // Removes only the row whose _id matches this point's id.
            temp = database.delete("gps",
                                   where,
                                   null);
            // id is cleared only when a row was actually removed; when no row matches, id is kept
            // and false is returned.
            if(0 < temp) {
                id = null;
                result = true;
            }
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(logTag + " delete", e.getMessage());
        }

        return result;
    }

    public Float getAccuracy() {
        return accuracy;
    }

    public Double getAltitude() {
        return altitude;
    }

    public Float getBearing() {
        return bearing;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Float getSpeed() {
        return speed;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setAccuracy(Float accuracy) {
        this.accuracy = accuracy;
    }

    public void setAltitude(Double altitude) {
        this.altitude = altitude;
    }

    public void setBearing(Float bearing) {
        this.bearing = bearing;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSpeed(Float speed) {
        this.speed = speed;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    //Add a new row in the database
    public Boolean storeRow() {
        Boolean result;
        ContentValues valuesArray;     //values to be stored in the table
        long newId;

        result = false;
        // Writing needs a non-null, open and writable handle; otherwise nothing is attempted and
        // false is logged.
        if((null != database)
                && database.isOpen()
                && !database.isReadOnly()) {
            try {
                valuesArray = new ContentValues();
                valuesArray.put("gps_source", this.source);
                valuesArray.put("datetime_stamp", this.timestamp);
                valuesArray.put("longitude", this.longitude);
                valuesArray.put("latitude", this.latitude);
                valuesArray.put("altitude", this.altitude);
                valuesArray.put("accuracy", this.accuracy);
                valuesArray.put("speed", this.speed);
                valuesArray.put("bearing", this.bearing);
                // With CONFLICT_IGNORE a constraint clash makes the insert return -1 instead of
                // throwing.
                newId = database.insertWithOnConflict("gps",
                                                      null,
                                                      valuesArray,
                                                      SQLiteDatabase.CONFLICT_IGNORE);
                // On a rejected insert the row with the same timestamp is overwritten; for
                // example, timestamp 42 gives the where clause datetime_stamp=42. id is not set on
                // this path.
                if(-1 == newId) {
                    if(0 < database.update("gps",
                                           valuesArray,
                                           "datetime_stamp=" + this.timestamp.toString(),
                                           null)) {
                        result = true;
                    }
                } else {
                    // Keeps the new row id so that delete can target this row later.
                    id = newId;
                    result = true;
                }
            } catch(Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(logTag + " storeRow", e.getMessage());

                result = false;
            }
        } else {
            //No usable database: nothing to store
            result = false;
        }

        // When no id is known, for example after the update path on a new point, null is passed as
        // the id text.
        Logger.logStoreResultText(logTag + " GPS", result, (id != null)?id.toString():null);

        return result;
    }

}
