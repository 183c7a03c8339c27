/*
 * Holds one vehicle diagnostics snapshot and moves it between setters, a row of the SQLite table
 * obd, and a JSONObject that uses the same OBD_ column names as keys. The snapshot covers VIN,
 * odometer, fuel level, MIL flag, voltage, protocol, firmware, up to five trouble codes and eleven
 * readiness letters. A record is built around a database handle and filled through the setters or
 * loadRow. It is written with saveRow, which needs a positive row id passed to the constructor or
 * read by loadRow. Static helpers count or delete rows without an instance, and the accessors and
 * toJson lock on the instance while the database methods do not.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.Logger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

public class ObdRecord
{
    /**
     * Handle used by saveRow, loadRow and deleteRow; only the constructors set it.
     */
    private SQLiteDatabase database;
    /**
     * Primary key in obd. saveRow needs it above zero, and deleteRow sets it back to null after a
     * successful delete.
     */
    private Long rowId;
    private Float batteryVoltage;
    private Integer fuelConsumptionGph;
    private Integer pidCount;
    private Integer pcmId;
    private String commProtocol;
    private String firmware;
    /**
     * Eleven status letters, one per OBD_READINESS_ORD_n column, with index 0 feeding ORD_1;
     * initMisc fills each with 'U'.
     */
    private char[] readiness;

    // Diagnostic Trouble Codes
    private Integer dtcsStoredCount;
    /**
     * The five codes start as empty strings, not null, and toJson only emits their values when
     * dtcsStoredCount is above zero.
     */
    private String dtc1;
    private String dtc2;
    private String dtc3;
    private String dtc4;
    private String dtc5;

    private String vin;
    private Integer odometerMiles;
    private Integer fuelLevel;
    /**
     * Tri-state: null means unknown, which getMilCommandedOn reports as false and toJson as an
     * empty string.
     */
    private Boolean milCommandedOn;

    /**
     * Prefix of the log tags in this class, extended with a method word in most calls.
     */
    private static final String TAG = "c";

    /**
     * Deletes every row of obd by passing a null where clause. The count check accepts zero, so an
     * empty table still returns true and only an exception returns false.
     */
    public static boolean clearAll(SQLiteDatabase db)
    {
        boolean deleted = false;
        int deletedRows = 0;
        try
        {
            deletedRows = db.delete("obd",null, null);
            if ( deletedRows >= 0 )
            {
                deleted = true;
            }
        }
        catch ( Exception e )
        {
            FirebaseCrashlytics.getInstance().recordException( e );
            Logger.logFatal(TAG + " clearAll", e.getMessage() );
        }
        return deleted;
    }

    /**
     * Runs select count(*) for the given _id; count(*) yields one row even with no match, so the
     * result rests on the count being positive. A null id throws NullPointerException while the
     * SQL is built, before the try, so it reaches the caller.
     */
    public static boolean hasObd(SQLiteDatabase db, Long obdRecordId)
    {
        Cursor cursor = null;
        boolean status = false;
        String sql = "select count(*) as count from obd where _id=" + obdRecordId.toString();

        try
        {
            cursor = db.rawQuery(sql, null );
            if ( (cursor != null) && ( ! cursor.isClosed() ) && ( cursor.getCount() > 0 ) )
            {
                cursor.moveToFirst();
                int count = cursor.getInt( cursor.getColumnIndex("count") );

                if ( count > 0 )
                {
                    status = true;
                }
            }
        }
        catch ( Exception e )
        {
            FirebaseCrashlytics.getInstance().recordException( e );
            Logger.logFatal( TAG + " hasObd", e.getMessage() );
        }
        finally
        {
            // Closed in finally so the cursor is released on the exception path too.
            if ( cursor != null  )
            {
                cursor.close();
            }
        }
        return status;
    }

    /**
     * Writes every field as one row keyed by rowId, inserting first and updating when the insert
     * returns -1. Returns false for a missing, zero or negative rowId, an unusable database, an
     * exception, or an update that changed no rows; each outcome is logged through
     * logStoreResultText.
     */
    public Boolean saveRow()
    {
        boolean isAllSaved = true;

        // When the database is null, closed or read-only, nothing is written and the save is
        // reported as failed.
        if ( ( database != null ) && database.isOpen() && ( ! database.isReadOnly() ) )
        {
            try
            {
                ContentValues contentValues = new ContentValues();

                // Ids of zero or less are rejected; the key is supplied by the caller rather than
                // generated by the insert.
                if ( ( rowId != null ) && rowId > 0 )
                {
                    contentValues.put("_id", rowId);
                    contentValues.put("OBD_ODOMETER_MILES", odometerMiles);
                    contentValues.put("OBD_EVIN", vin);
                    contentValues.put("OBD_FUEL_LEVEL", fuelLevel);
                    contentValues.put("OBD_MIL_COMMANDED_ON", milCommandedOn);
                    contentValues.put("OBD_BATTERY_VOLTAGE", batteryVoltage );
                    contentValues.put("OBD_FUEL_CONSUMPTION_GPH", fuelConsumptionGph );
                    contentValues.put("OBD_PID_COUNT", pidCount );
                    contentValues.put("OBD_PCM_ID", pcmId );
                    contentValues.put("OBD_DTCS_STORED_COUNT", dtcsStoredCount);
                    contentValues.put("OBD_COMM_PROTOCOL", commProtocol );
                    contentValues.put("OBD_FIRMWARE", firmware );
                    // Readiness letters are stored as one-character strings; after initMisc or
                    // loadRow, readiness always has 11 entries, so indexes 0 to 10 exist.
                    contentValues.put("OBD_READINESS_ORD_1", Character.toString( readiness[0] ) );
                    contentValues.put("OBD_READINESS_ORD_2", Character.toString( readiness[1] ) );
                    contentValues.put("OBD_READINESS_ORD_3", Character.toString( readiness[2] ) );
                    contentValues.put("OBD_READINESS_ORD_4", Character.toString( readiness[3] ) );
                    contentValues.put("OBD_READINESS_ORD_5", Character.toString( readiness[4] ) );
                    contentValues.put("OBD_READINESS_ORD_6", Character.toString( readiness[5] ) );
                    contentValues.put("OBD_READINESS_ORD_7", Character.toString( readiness[6] ) );
                    contentValues.put("OBD_READINESS_ORD_8", Character.toString( readiness[7] ) );
                    contentValues.put("OBD_READINESS_ORD_9", Character.toString( readiness[8] ) );
                    contentValues.put("OBD_READINESS_ORD_10", Character.toString( readiness[9] ) );
                    contentValues.put("OBD_READINESS_ORD_11", Character.toString( readiness[10] ) );
                    contentValues.put("OBD_DTC_1", dtc1);
                    contentValues.put("OBD_DTC_2", dtc2);
                    contentValues.put("OBD_DTC_3", dtc3);
                    contentValues.put("OBD_DTC_4", dtc4);
                    contentValues.put("OBD_DTC_5", dtc5);

                    // CONFLICT_IGNORE leaves an existing row with the same _id untouched; when the
                    // insert reports -1, the same values are applied as an update to that _id
                    // instead.
                    long insertedId = database.insertWithOnConflict( "obd", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE );
                    if ( ( insertedId == -1 ) ) // Try update
                    {
                        // Example: rowId 42 already present, insert gives -1, the update where
                        // _id=42 changes one row and the save succeeds; zero rows changed marks it
                        // failed.
                        int updateCount = database.update("obd", contentValues, "_id=" + rowId.toString(), null);
                        if ( updateCount <= 0 )
                        {
                            isAllSaved = false;
                        }
                    }
                }
                else
                {
                    isAllSaved = false;
                }
            }
            catch ( Exception e )
            {
                FirebaseCrashlytics.getInstance().recordException( e );
                Logger.logFatal( TAG + " storeRow", e.getMessage() );
                isAllSaved = false;
            }
        }
        else
        {
            isAllSaved = false;
        }

        // Logged for success and failure alike; the id text is null when no id was set.
        Logger.logStoreResultText( TAG + " OBD", isAllSaved, ( ( rowId != null ) ? rowId.toString() : null ) );
        return isAllSaved;
    }

    /**
     * Builds a flat object keyed like the table columns, turning each null field into an empty
     * string so every key is present. Numbers are sent as their toString text, except pcmId, which
     * goes in as an Integer. Any exception discards the partial output and returns an empty
     * object.
     */
    public synchronized JSONObject toJson()
    {
        JSONObject jsonObject = new JSONObject();

        try
        {
            if ( vin == null )
            {
                jsonObject.put("OBD_EVIN", "" );
            }
            else
            {
                jsonObject.put("OBD_EVIN", vin );
            }

            if ( milCommandedOn == null )
            {
                jsonObject.put("OBD_MIL_COMMANDED_ON", "" );
            }
            else
            {
                // Example: true gives Y, false gives N.
                jsonObject.put("OBD_MIL_COMMANDED_ON", ( milCommandedOn ? "Y" : "N" ) );
            }

            if ( fuelLevel == null )
            {
                jsonObject.put("OBD_FUEL_LEVEL", "" );
            }
            else
            {
                jsonObject.put("OBD_FUEL_LEVEL", fuelLevel.toString() );
            }

            if ( odometerMiles == null )
            {
                jsonObject.put("OBD_ODOMETER_MILES", "" );
            }
            else
            {
                jsonObject.put("OBD_ODOMETER_MILES", odometerMiles.toString() );
            }

            if ( batteryVoltage == null )
            {
                jsonObject.put("OBD_BATTERY_VOLTAGE", "" );
            }
            else
            {
                jsonObject.put("OBD_BATTERY_VOLTAGE", batteryVoltage.toString() );
            }

            if ( fuelConsumptionGph == null )
            {
                jsonObject.put("OBD_FUEL_CONSUMPTION_GPH", "" );
            }
            else
            {
                jsonObject.put("OBD_FUEL_CONSUMPTION_GPH", fuelConsumptionGph.toString() );
            }

            if ( pidCount == null )
            {
                jsonObject.put("OBD_PID_COUNT", "" );
            }
            else
            {
                jsonObject.put("OBD_PID_COUNT", pidCount.toString() );
            }

            if ( pcmId == null )
            {
                jsonObject.put("OBD_PCM_ID", "" );
            }
            else
            {
                jsonObject.put("OBD_PCM_ID", pcmId );
            }

            if ( dtcsStoredCount == null )
            {
                // A missing count is sent as 0 rather than as an empty string, unlike the other
                // fields.
                jsonObject.put("OBD_DTCS_STORED_COUNT", "0" );
            }
            else
            {
                jsonObject.put("OBD_DTCS_STORED_COUNT", dtcsStoredCount.toString() );
            }

            if ( commProtocol == null )
            {
                jsonObject.put("OBD_COMM_PROTOCOL", "" );
            }
            else
            {
                jsonObject.put("OBD_COMM_PROTOCOL", commProtocol );
            }

            if ( firmware == null )
            {
                jsonObject.put("OBD_FIRMWARE", "" );
            }
            else
            {
                jsonObject.put("OBD_FIRMWARE", firmware );
            }

            // Codes are sent only when at least one is counted; with a null or zero count, all
            // five keys hold empty strings even if dtc1 to dtc5 have values.
            if ( ( dtcsStoredCount != null ) && ( dtcsStoredCount > 0 ))
            {
                jsonObject.put("OBD_DTC_1", dtc1);
                jsonObject.put("OBD_DTC_2", dtc2);
                jsonObject.put("OBD_DTC_3", dtc3);
                jsonObject.put("OBD_DTC_4", dtc4);
                jsonObject.put("OBD_DTC_5", dtc5);
            }
            else
            {
                jsonObject.put("OBD_DTC_1", "");
                jsonObject.put("OBD_DTC_2", "");
                jsonObject.put("OBD_DTC_3", "");
                jsonObject.put("OBD_DTC_4", "");
                jsonObject.put("OBD_DTC_5", "");
            }

            // Letters are copied by index, 0 to 10, into ORD_1 to ORD_11.
            jsonObject.put("OBD_READINESS_ORD_1", Character.toString( readiness[0] ) );
            jsonObject.put("OBD_READINESS_ORD_2", Character.toString( readiness[1] ) );
            jsonObject.put("OBD_READINESS_ORD_3", Character.toString( readiness[2] ) );
            jsonObject.put("OBD_READINESS_ORD_4", Character.toString( readiness[3] ) );
            jsonObject.put("OBD_READINESS_ORD_5", Character.toString( readiness[4] ) );
            jsonObject.put("OBD_READINESS_ORD_6", Character.toString( readiness[5] ) );
            jsonObject.put("OBD_READINESS_ORD_7", Character.toString( readiness[6] ) );
            jsonObject.put("OBD_READINESS_ORD_8", Character.toString( readiness[7] ) );
            jsonObject.put("OBD_READINESS_ORD_9", Character.toString( readiness[8] ) );
            jsonObject.put("OBD_READINESS_ORD_10", Character.toString( readiness[9] ) );
            jsonObject.put("OBD_READINESS_ORD_11", Character.toString( readiness[10] ) );
        }
        catch ( Exception e )
        {
            FirebaseCrashlytics.getInstance().recordException( e );
            Logger.logFatal(TAG, "Unable to create OBD JSON: " + e.getMessage());
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    /**
     * Deletes the row for rowId and, only when at least one row was removed, clears the id and the
     * VIN, odometer, fuel level and MIL fields; the other fields keep their values. With a null
     * rowId nothing runs and false is returned.
     */
    public Boolean deleteRow()
    {
        boolean isDeleted = false;

        if ( rowId != null )
        {
            String where = "_id=" + rowId.toString() + ";";

            try
            {
                if ( database.delete("obd", where, null) > 0 )
                {
                    // With rowId cleared, a later saveRow returns false until loadRow sets an id
                    // again.
                    rowId = null;
                    vin = null;
                    odometerMiles = null;
                    fuelLevel = null;
                    milCommandedOn = null;
                    isDeleted = true;
                }
            }
            catch ( Exception e )
            {
                FirebaseCrashlytics.getInstance().recordException( e );
                Logger.logFatal(TAG + " delete", e.getMessage() );
            }
        }
        return isDeleted;
    }

    /**
     * Returns -1 when no fuel level has been set, so callers get a number in every case.
     */
    public synchronized Integer getFuelLevel()
    {
        Integer fuelLevelReturn = (-1);

        if ( fuelLevel != null )
        {
            fuelLevelReturn = fuelLevel;
        }

        return fuelLevelReturn;
    }

    public synchronized String getFirmware()
    {
        return firmware;
    }

    public synchronized Long getRowId()
    {
        return rowId;
    }

    /**
     * Null counts as off, so callers always receive true or false.
     */
    public synchronized Boolean getMilCommandedOn()
    {
        Boolean milOn = false;

        if ( milCommandedOn != null )
        {
            milOn = milCommandedOn;
        }

        return milOn;
    }

    // Exceptions of a record (ActivityInspection display modes 2 and 3): the stored trouble codes,
    // and a commanded MIL counted as one.
    public synchronized Integer getPrimaryExceptionCount()
    {
        return ( dtcsStoredCount != null ) ? dtcsStoredCount : 0;
    }

    /**
     * Reuses getMilCommandedOn, so an unknown MIL state counts as zero; the nested call re-enters
     * the instance lock this method already holds.
     */
    public synchronized Integer getSecondaryExceptionCount()
    {
        return getMilCommandedOn() ? 1 : 0;
    }

    /**
     * Same -1 convention as getFuelLevel, for a missing odometer value.
     */
    public synchronized Integer getOdometerMiles()
    {
        Integer odometerReturn = (-1);

        if ( odometerMiles != null )
        {
            odometerReturn = odometerMiles;
        }

        return odometerReturn;
    }

    /**
     * Reads the row with the given _id into the fields through short column aliases. Returns true
     * only when a row was found and every column was read without error. The database must be open
     * and writable, otherwise nothing is read and false is returned.
     */
    public Boolean loadRow(Long recordId)
    {
        boolean isLoadOk = false;
        Cursor cursor = null;

        if ( ( database.isOpen() ) && ( ! database.isReadOnly() ) )
        {
            String sql = "select _id as ID, OBD_EVIN as vin, OBD_ODOMETER_MILES as odo, OBD_FUEL_LEVEL as fl, OBD_MIL_COMMANDED_ON as mil, " +
                         "OBD_BATTERY_VOLTAGE as volts, OBD_FUEL_CONSUMPTION_GPH as gph, OBD_PID_COUNT as pidc, OBD_PCM_ID as pcm, OBD_DTCS_STORED_COUNT as dtc, " +
                         "OBD_COMM_PROTOCOL as proto, OBD_FIRMWARE as fw, " +
                         "OBD_READINESS_ORD_1 as r1, " +
                         "OBD_READINESS_ORD_2 as r2, " +
                         "OBD_READINESS_ORD_3 as r3, " +
                         "OBD_READINESS_ORD_4 as r4, " +
                         "OBD_READINESS_ORD_5 as r5, " +
                         "OBD_READINESS_ORD_6 as r6, " +
                         "OBD_READINESS_ORD_7 as r7, " +
                         "OBD_READINESS_ORD_8 as r8, " +
                         "OBD_READINESS_ORD_9 as r9, " +
                         "OBD_READINESS_ORD_10 as r10, " +
                         "OBD_READINESS_ORD_11 as r11, " +
                         "OBD_DTC_1 as dtc1, " +
                         "OBD_DTC_2 as dtc2, " +
                         "OBD_DTC_3 as dtc3, " +
                         "OBD_DTC_4 as dtc4, " +
                         "OBD_DTC_5 as dtc5 " +
                         " from OBD" +
                         " where _id=" + recordId.toString() + ";";

            // readiness is replaced before the query, so if no row is found it holds eleven
            // default char values instead of 'U' letters.
            readiness = new char[11];
            int milCode = 0;
            try
            {
                cursor = database.rawQuery(sql, null );
                // An exception partway through leaves the fields read so far assigned and returns
                // false.
                if ( ( cursor != null ) && ( ! cursor.isClosed() ) && ( cursor.getCount() > 0 ) )
                {
                    cursor.moveToFirst();

                    rowId = cursor.getLong( cursor.getColumnIndex( "ID" ) );
                    vin = cursor.getString( cursor.getColumnIndex( "vin" ) );
                    odometerMiles = cursor.getInt(cursor.getColumnIndex( "odo" ) );
                    fuelLevel = cursor.getInt(cursor.getColumnIndex( "fl" ) );
                    milCode = cursor.getInt(cursor.getColumnIndex( "mil" ) );
                    batteryVoltage = cursor.getFloat( cursor.getColumnIndex( "volts" ) );
                    fuelConsumptionGph = cursor.getInt( cursor.getColumnIndex( "gph" ) );
                    pidCount = cursor.getInt( cursor.getColumnIndex( "pidc" ) );
                    pcmId = cursor.getInt( cursor.getColumnIndex( "pcm" ) );
                    dtcsStoredCount = cursor.getInt( cursor.getColumnIndex( "dtc" ) );
                    commProtocol = cursor.getString( cursor.getColumnIndex( "proto" ) );
                    firmware = cursor.getString( cursor.getColumnIndex( "fw" ) );

                    dtc1 = cursor.getString( cursor.getColumnIndex( "dtc1" ) );
                    dtc2 = cursor.getString( cursor.getColumnIndex( "dtc2" ) );
                    dtc3 = cursor.getString( cursor.getColumnIndex( "dtc3" ) );
                    dtc4 = cursor.getString( cursor.getColumnIndex( "dtc4" ) );
                    dtc5 = cursor.getString( cursor.getColumnIndex( "dtc5" ) );

                    for ( int i = 0; i < 11; i ++ )
                    {
                        String colName = "r" + Integer.toString( i + 1 );
                        // Each stored readiness string needs at least one character, and only the
                        // first is kept; each letter is also written to the error log.
                        readiness[i] = cursor.getString( cursor.getColumnIndex( colName ) ).charAt(0);
                        Logger.logError( TAG, "Load Readiness " + Integer.toString( i ) + ": " + Character.toString( readiness[i] ) );
                    }

                    // Only a stored 1 means on; any other number loads as false, never as null.
                    milCommandedOn = ( ( milCode == 1 ) ? true : false );
                    isLoadOk = true;
                }
            }
            catch ( Exception e )
            {
                FirebaseCrashlytics.getInstance().recordException( e );
                Logger.logFatal( TAG + " loadObd", e.getMessage() );
            }
            finally
            {
                if ( cursor != null  )
                {
                    cursor.close();
                }
            }
        }

        return isLoadOk;
    }

    /**
     * The code setters store the value as given, with no check against dtcsStoredCount.
     */
    public synchronized void setDtc1(String dtc1)
    {
        this.dtc1 = dtc1;
    }

    public synchronized void setDtc2(String dtc2)
    {
        this.dtc2 = dtc2;
    }

    public synchronized void setDtc3(String dtc3)
    {
        this.dtc3 = dtc3;
    }

    public synchronized void setDtc4(String dtc4)
    {
        this.dtc4 = dtc4;
    }

    public synchronized void setDtc5(String dtc5)
    {
        this.dtc5 = dtc5;
    }

    public synchronized void setDtcsStoredCount(Integer dtcsStoredCount)
    {
        this.dtcsStoredCount = dtcsStoredCount;
    }

    public synchronized void setFuelLevel(Integer fuelLevel)
    {
        this.fuelLevel = fuelLevel;
    }

    public synchronized void setFirmware(String firmware)
    {
        this.firmware = firmware;
    }

    public synchronized void setMilCommandedOn(Boolean milCommandedOn)
    {
        this.milCommandedOn = milCommandedOn;
    }

    public synchronized void setOdometerMiles(Integer odometerMiles)
    {
        this.odometerMiles = odometerMiles;
    }

    public synchronized void setPcmId(Integer pcmId)
    {
        this.pcmId = pcmId;
    }

    public synchronized void setPidCount(Integer pidCount)
    {
        this.pidCount = pidCount;
    }

    public synchronized void setCommProtocol(String commProtocol)
    {
        this.commProtocol = commProtocol;
    }

    /**
     * ordinal is the zero-based array index, 0 to 10, and only the first character of status is
     * kept. With ReadinessStatus texts that gives R, N or U, and U is also the initMisc default.
     */
    public synchronized void setReadinessOrd(Integer ordinal, String status)
    {
        readiness[ordinal] = status.charAt(0);
    }

    public synchronized void setVin(String vin)
    {
        this.vin = vin;
    }

    public synchronized void setBatteryVoltage(Float batteryVoltage)
    {
        this.batteryVoltage = batteryVoltage;
    }

    /**
     * Record with no id; saveRow returns false for it until loadRow supplies one.
     */
    public ObdRecord(SQLiteDatabase db)
    {
        database = db;
        initMisc();
    }

    /**
     * recordId becomes the key for saveRow and deleteRow; no row is read here.
     */
    public ObdRecord(SQLiteDatabase db, Long recordId)
    {
        database = db;
        rowId = recordId;
        initMisc();
    }

    /**
     * Text forms of the three readiness states; NOTAVAIL prints as UNSUPPORTED, not its constant
     * name.
     */
    public enum ReadinessStatus
    {
        READY("READY"),
        NOTREADY("NOTREADY"),
        NOTAVAIL("UNSUPPORTED");

        private final String message;

        ReadinessStatus(String msg)
        {
            message = msg;
        }

        @Override
        public String toString()
        {
            return message;
        }
    }

    /**
     * Resets every measured field to null and each code to an empty string, and fills readiness
     * with 'U', so toJson and saveRow always find eleven readiness entries. rowId and database are
     * left untouched.
     */
    private void initMisc()
    {
        vin = null;
        odometerMiles = null;
        fuelLevel = null;
        milCommandedOn = null;
        batteryVoltage = null;
        fuelConsumptionGph = null;
        pidCount = null;
        pcmId = null;
        dtcsStoredCount = null;
        commProtocol = null;
        firmware = null;

        dtc1 = "";
        dtc2 = "";
        dtc3 = "";
        dtc4 = "";
        dtc5 = "";

        readiness = new char[11];
        for ( int i = 0; i < 11; i ++ )
        {
            readiness[i] = 'U';
        }
    }
}
