package com.mivolix.android.transitcheck.inspection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

import app.util.Logger;

/** *
 * These are the modules on a vehicle.
 */
public class VehicleModule {
    /**
     * These fields stay null until a constructor or getByVehicleAndType sets them.
     * getModuleTypeCode unboxes moduleTypeCode, so it must hold a value before that call.
     */
    private Integer vehicleId = null;
    private Integer moduleId = null;
    private String macAddress = null;
    private String firmwareVersion = null;
    private Integer moduleTypeCode = null;

    /**
     * Only storeRow uses this. It stays null for objects built by getByVehicleAndType, so storeRow
     * on those writes nothing and still returns true.
     */
    private SQLiteDatabase database = null;

    private final static String logTag = "c0";

    //Private no-arg constructor.
    private VehicleModule() {
    }

    /**
     * Constructor
     * @param db, SQLiteDatabase, may be null, an open database instance
     * @param vehicleId, int, required, access key for the vehicle
     * @param moduleId, int, required, unique identity code of the related Module
     * @param macAddress, String, required, the connection Mac address for the module
     * @param firmwareVersion String for the version of the firmware on the module
     * @param moduleTypeCode, int, identifies the type of Module
     */
    public VehicleModule(@Nullable SQLiteDatabase db, int vehicleId, int moduleId,
                         @Nullable String macAddress, @Nullable String firmwareVersion,
                         @NotNull Integer moduleTypeCode) {
        this.vehicleId = vehicleId;
        this.moduleId = moduleId;
        this.macAddress = macAddress;
        this.firmwareVersion = firmwareVersion;
        this.moduleTypeCode = moduleTypeCode;
        // db may be null. In that case storeRow skips the write and reports success.
        this.database = db;
    }

    /**
     * Removes all rows from the underlying database table
     *
     * @param db an active SQLiteDatabase instance
     *
     * @return true, unless an error occurred
     */
    @SuppressWarnings("unused")
    public static boolean clearAll(
            @Nullable final SQLiteDatabase db) {
        boolean result;

        result = false;
        try {
            // The where clause "1" matches every row, so delete reports how many rows it removed.
            // Any count, including 0, gives true. Only a thrown exception gives false, and a null
            // db is one such case.
            if(0 <= db.delete("veh_module",
                              "1",
                              null)) {
                result = true;
            }
        } catch(Exception e) {
            // Failures are recorded and logged, never rethrown, so callers see only the false
            // result.
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(logTag + " VehicleModule clearAll", e.getMessage());
        }

        return result;
    }

    /**
     * Remove all rows from the database table that are associated with the given Vehicle
     *
     * @param db an active SQLiteDatabase instance
     * @param vehicleId the Vehicle for which to remove the rows
     *
     * @return true, unless an error occurred
     */
    @SuppressWarnings("unused")
    public static boolean clearAllByVehicleId(
            @Nullable final SQLiteDatabase db,
            @NotNull final Integer vehicleId) {
        boolean result;
        String whereClause;

        // The id is inserted as decimal text; for example, 12 gives "vehicle_id=12". This runs
        // before the try, so a null vehicleId throws to the caller instead of returning false.
        whereClause = "vehicle_id=" + vehicleId.toString();
        result = false;
        try {
            // A vehicle with no module rows still returns true.
            if(0 <= db.delete("veh_module",
                              whereClause,
                              null)) {
                result = true;
            }
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(logTag + " VehicleModule clearAllByVehicleId", e.getMessage());
        }

        return result;
    }

    /**
     * Remove all rows from the database table that are associated with a Module ID
     *
     * @param db an active SQLiteDatabase instance
     * @param moduleId the Module for which to remove the rows
     *
     * @return true, unless an error occurred
     */
    @SuppressWarnings("unused")
    public static boolean clearAllByModuleId(
            @Nullable final SQLiteDatabase db,
            @NotNull final Integer moduleId) {
        boolean result;
        String whereClause;

        // As with the vehicle variant, this runs outside the try, so a null moduleId reaches the
        // caller as an exception.
        whereClause = "module_id=" + moduleId.toString();
        result = false;
        try {
            if(0 <= db.delete("veh_module",
                              whereClause,
                              null)) {
                result = true;
            }
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(logTag + " VehicleModule clearAllByModuleid", e.getMessage());
        }

        return result;
    }

    /**
     * Given a Java JSONObject of data, construct a VehicleModule object
     * @param db SQLiteDatabase instance (may be null)
     * @param vehicleId the vehicle code
     * @param json JSONObject data to convert to VehicleModule
     * @return VehicleModule object, or null when required data is missing
     */
    @Nullable
    static VehicleModule fromJson(
            @NotNull SQLiteDatabase db,
            @NotNull Integer vehicleId,
            @NotNull JSONObject json) {
        VehicleModule vehicleModule;
        int moduleIdTemp;
        String macAddressTemp, firmwareTemp;
        Integer moduleTypeCode;

        vehicleModule = null;
        // Keys are looked up in upper case, so "module_id" is read as "MODULE_ID". Locale.US stops
        // the device language from changing the letters. A missing id becomes -1.
        moduleIdTemp = json.optInt("module_id".toUpperCase(Locale.US),
                                   -1);
        // Only an absent key gives null here. A present value of another JSON type is turned into
        // text.
        macAddressTemp = json.optString("module_mac_address".toUpperCase(Locale.US),
                                        null);
        firmwareTemp = json.optString("module_firmware_version".toUpperCase(Locale.US),
                                      null);
        moduleTypeCode = json.optInt("module_type_code".toUpperCase(Locale.US),
                                     -1);
        // Both codes must be positive, so 0 or the -1 default rejects the object. Both strings
        // must be present, but their content is not checked. On any failure the method returns
        // null rather than a partial object.
        if((0 < moduleIdTemp)
                && (null != macAddressTemp)
                && (null != firmwareTemp)
                && (0 < moduleTypeCode)) {

            // The db is kept so that storeRow on this object can write it.
            vehicleModule = new VehicleModule(db, vehicleId, moduleIdTemp, macAddressTemp,
                                              firmwareTemp, moduleTypeCode);
        }

        return vehicleModule;
    }

    /**
     * Retrieve all Modules that match the vehicle and type
     * @param db SQLiteDatabase instance (may be null)
     * @param vehicleId the vehicle code
     * @param moduleTypeCode the module hardware type
     *
     * @return String array containing Mac addresses
     */
    @Nullable
    public static String[] getMacAddresses(
            @Nullable SQLiteDatabase db,
            @NotNull Integer vehicleId,
            @NotNull Integer moduleTypeCode) {
        String[] macAddresses;       //To be returned
        Cursor cursor;               //Database cursor
        int index;                   //array index
        String query;               //SQL statement

        macAddresses = null;
        // For example, vehicleId 7 and type 3 give "... where vehicle_id=7 and
        // module_type_code=3".
        query = "select module_mac_address as mac from veh_module where vehicle_id=" + vehicleId.toString() +
                " and module_type_code=" + moduleTypeCode.toString();

        //Run the query
        cursor = null;
        try {
            cursor = db.rawQuery(query,
                                 null);
            // The result is null, not an empty array, when nothing matches, when the query throws,
            // or when db is null.
            if((null != cursor)
                    && !cursor.isClosed() && (0 < cursor.getCount())) {

                // The array is sized from getCount, and the loop below fills exactly one slot per
                // row.
                macAddresses = new String[cursor.getCount()];
                index = 0;
                cursor.moveToFirst();
                do {
                    // "mac" must match the alias in the query above.
                    macAddresses[index] = cursor.getString(cursor.getColumnIndex("mac"));
                    ++index;
                } while(cursor.moveToNext());
            }
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(logTag + " VehicleModule getMACs", e.getMessage());
        } finally {
            // The cursor is closed on every path, including after an exception.
            if(null != cursor) {
                cursor.close();
            }
        }

        return macAddresses;
    }

    /**
     * Retrieve a Module that matches the vehicle and type
     * @param db SQLiteDatabase instance (may be null)
     * @param vehicleId the vehicle code
     * @param moduleTypeCode the module hardware type
     *
     * @return VehicleModule built from the last matching row, or null
     */
    @Nullable
    public static VehicleModule getByVehicleAndType(
            @Nullable SQLiteDatabase db,
            @NotNull Integer vehicleId,
            @NotNull Integer moduleTypeCode) {
        VehicleModule vehicleModule;       //To be returned
        Cursor cursor;               //Database cursor
        String query;               //SQL statement
        String macAddress;
        Integer vehicleIdTemp, moduleId, typeCode;
        String firmware;

        vehicleModule = null;
        // Each alias must match the name read by getColumnIndex in the loop below.
        query = "select module_mac_address as mac, vehicle_id as vehicle_id, module_id as module_id, " +
                "module_type_code as module_type_code, module_firmware_version as firmware " +
                "from veh_module where vehicle_id=" + vehicleId.toString() +
                " and module_type_code=" + moduleTypeCode.toString();
        //Run the query

        cursor = null;
        try {
            cursor = db.rawQuery(query,
                                 null);
            if((null != cursor)
                    && !cursor.isClosed() && (0 < cursor.getCount())) {

                cursor.moveToFirst();
                // Each row replaces the previous result, so only the last matching row is
                // returned. With no ORDER BY, which row comes last is up to the database.
                do {
                    macAddress = cursor.getString(cursor.getColumnIndex("mac"));
                    vehicleIdTemp = cursor.getInt(cursor.getColumnIndex("vehicle_id"));
                    moduleId = cursor.getInt(cursor.getColumnIndex("module_id"));
                    typeCode = cursor.getInt(cursor.getColumnIndex("module_type_code"));
                    firmware = cursor.getString(cursor.getColumnIndex("firmware"));
                    // The no-arg constructor leaves database null, so storeRow on the returned
                    // object writes nothing.
                    vehicleModule = new VehicleModule();
                    vehicleModule.macAddress = macAddress;
                    vehicleModule.vehicleId = vehicleIdTemp;
                    vehicleModule.moduleId = moduleId;
                    vehicleModule.moduleTypeCode = typeCode;
                    vehicleModule.firmwareVersion = firmware;
                } while(cursor.moveToNext());
            }
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(logTag + " VehicleModule getMACs", e.getMessage());
        } finally {
            if(null != cursor) {
                cursor.close();
            }
        }

        return vehicleModule;
    }

    /**
     * Return the firmware version number (if the String can be converted to Double)
     *
     * @return a double, 0 on conversion failures
     */
    public double getFirmwareVersionNumber() {
        double result;

        result = 0.;
        try {
            // The text "null" is treated the same as a missing version.
            if((null != firmwareVersion)
                    && !firmwareVersion.equals("null")) {

                // For example, "2.15" gives 2.15, and "2.10" and "2.1" both give 2.1. Text with
                // two dots, such as "1.2.3", fails to parse and yields 0.
                result = Double.valueOf(firmwareVersion);
            }
        } catch(Exception e) {
            result = 0.;
        }

        return result;
    }

    /**
     * Return the unique Mac address for the module
     *
     * @return String
     */
    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Return the module hardware type identifier
     *
     * @return int
     */
    public int getModuleTypeCode() {
        // Unboxing makes a null moduleTypeCode throw here instead of returning a value.
        return moduleTypeCode;
    }

    //Add a new row in the database
    public Boolean storeRow() {
        Boolean result;
        ContentValues valuesArray;     //values to be stored in the table
        long id;

        result = false;
        // A null, closed or read-only database skips the write and returns false.
        if((null != database)
                && database.isOpen()
                && !database.isReadOnly()) {
            try {
                valuesArray = new ContentValues();
                valuesArray.put("vehicle_id", this.vehicleId);
                valuesArray.put("module_id", this.moduleId);
                valuesArray.put("module_mac_address", this.macAddress);
                valuesArray.put("module_firmware_version", this.firmwareVersion);
                valuesArray.put("module_type_code", this.moduleTypeCode);
                // With CONFLICT_IGNORE, a constraint conflict makes the insert return -1 without
                // writing. The update below then rewrites the existing row.
                id = database.insertWithOnConflict("veh_module",
                                                   null, valuesArray,
                                                   SQLiteDatabase.CONFLICT_IGNORE);
                if(-1 == id) {
                    // The update matches on vehicle_id and module_id and sets all five columns. If
                    // no row has that pair, nothing changes and the result stays false.
                    if(0 < database.update("veh_module",
                                           valuesArray,
                                           "vehicle_id=" + this.vehicleId.toString() +
                                                   " and " +
                                                   "module_id=" + this.moduleId.toString(),
                                           null)) {
                        result = true;
                    }
                } else {
                    result = true;
                }
            } catch(Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(logTag + " VehicleModule storeRow", e.getMessage());

                result = false;
            }
        } else {
            //No usable database: nothing to store
            result = false;
        }

        // This runs for every outcome, including skipped writes and caught failures.
        Logger.logStoreResult(logTag + " VehicleModule storeRow", result, vehicleId);

        return result;
    }
}
