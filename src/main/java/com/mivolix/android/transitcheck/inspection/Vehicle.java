/*
 * Maps one vehicle between a server JSON payload, an in-memory object and the local SQLite table
 * "vehicles". The JSON constructor decodes upper-cased keys into fields and keeps four nested
 * arrays: inspection templates, modules, config flags and vehicle flags. store() then upserts the
 * vehicles row and passes each non-null array to a private helper, which replaces the matching
 * child records through VehicleInspectionType, VehicleModule, VehicleConfigFlag and VehicleFlag.
 * getAll, loadById and loadByAssetTagOrVin read the other way, filling only the scalar fields from
 * a cursor and never the arrays, so storing an object read from the database rewrites just its
 * row. Static helpers clear or delete rows and count them.
 */
package com.mivolix.android.transitcheck.inspection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;

import app.util.Logger;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Vehicle
{
    private static final String TAG = "x";
    /**
     * -1 means no id. store() writes nothing unless the id is above zero, and loadByAssetTagOrVin
     * returns this field, so a fresh object that finds no match reports -1.
     */
    private Integer vehicleId = -1;
    private String vin = "";

    /**
     * These fields start as null, unlike the neighbouring strings that start as "". The JSON
     * constructor always replaces them with strings, empty when the key is missing or JSON null.
     * The Vehicle(SQLiteDatabase) constructor leaves them null until a loader or setter runs.
     */
    private String assetTag1 = null;
    private String assetNumber = null;
    private String plateNumber = "";
    private String plateState = "";
    private String regStatusAbbr = "";
    private String opsStatusAbbr = null;
    private Integer modelYear = -1;
    private String makeName = "";
    private String modelName = "";
    private String lastUpdateTs = null;
    private String xref1 = null;
    private String xref2 = null;
    private String xref3 = null;
    /**
     * The odometer figures and the version number use -1 when the payload omits them or they are
     * not numeric, because optInt falls back to the given default.
     */
    private Integer lastOdoReading = -1;
    private Integer expectedLowOdo = -1;
    private Integer expectedHighOdo = -1;
    private Integer recordVersionNum = -1;

    private Integer transitlockStatusCode = -1;
    /**
     * Only the JSON constructor sets these. A null array means the payload had no such key, or its
     * value was not an array, and store() then leaves the related child records as they are.
     */
    private JSONArray inspectionTemplates = null;
    private JSONArray modules = null;
    private JSONArray configFlags = null;
    private JSONArray vehicleFlags = null;

    /**
     * Public flag values, 1 for set and 0 for clear. Nothing in this class reads them.
     */
    public static final Integer FLAG_SET = 1;
    public static final Integer FLAG_CLEAR = 0;

    /**
     * Every instance method reads and writes through this handle. store() checks that it is open
     * and writable, but loadById and loadByAssetTagOrVin query it without checking.
     */
    private final SQLiteDatabase database;

    /**
     * Builds an empty vehicle bound to a database, for the loaders and getAll to fill. All numeric
     * fields stay -1 until then.
     */
    public Vehicle(SQLiteDatabase database)
    {
        this.database = database;
    }

    /**
     * Each key is written in lower case and upper-cased with Locale.US, so "vehicle_id" is looked
     * up as "VEHICLE_ID". The fixed locale keeps the conversion the same on devices with other
     * default locales. Missing keys never throw, because every read uses an opt method with a
     * default.
     */
    public Vehicle(SQLiteDatabase database, JSONObject vehicleJsonObject)
    {

//        Get the database and initialize the variables
        this.database = database;

//        Vehicle decoding
        this.vehicleId = vehicleJsonObject.optInt("vehicle_id".toUpperCase(Locale.US), -1);
        // The VIN, make, model, timestamp and top-level xref fields are read with optString and no
        // isNull check. So only a missing key gives "", and every value is trimmed.
        this.vin = vehicleJsonObject.optString("veh_vin".toUpperCase(Locale.US), "").trim();
        // isNull is true for both a missing key and an explicit JSON null. Checking it first gives
        // those cases an empty string, instead of whatever optString would produce from a null
        // value.
        if (vehicleJsonObject.isNull("veh_asset_tag_1".toUpperCase(Locale.US)))
        {
            this.assetTag1 = "";
        }
        else
        {
            this.assetTag1 = vehicleJsonObject.optString("veh_asset_tag_1".toUpperCase(Locale.US), "").trim();
        }

        if (vehicleJsonObject.isNull("veh_asset_number".toUpperCase(Locale.US)))
        {
            this.assetNumber = "";
        }
        else
        {
            this.assetNumber = vehicleJsonObject.optString("veh_asset_number".toUpperCase(Locale.US), "").trim();
        }

        if (vehicleJsonObject.isNull("veh_plate_number".toUpperCase(Locale.US)))
        {
            this.plateNumber = "";
        }
        else
        {
            this.plateNumber = vehicleJsonObject.optString("veh_plate_number".toUpperCase(Locale.US), "").trim();
        }

        if (vehicleJsonObject.isNull("veh_plate_state".toUpperCase(Locale.US)))
        {
            this.plateState = "";
        }
        else
        {
            this.plateState = vehicleJsonObject.optString("veh_plate_state".toUpperCase(Locale.US), "").trim();
        }

        if (vehicleJsonObject.isNull("veh_reg_status_abbr".toUpperCase(Locale.US)))
        {
            this.regStatusAbbr = "";
        }
        else
        {
            this.regStatusAbbr = vehicleJsonObject.optString("veh_reg_status_abbr".toUpperCase(Locale.US), "").trim();
        }

        if (vehicleJsonObject.isNull("veh_ops_status_abbr".toUpperCase(Locale.US)))
        {
            this.opsStatusAbbr = "";
        }
        else
        {
            this.opsStatusAbbr = vehicleJsonObject.optString("veh_ops_status_abbr".toUpperCase(Locale.US), "").trim();
        }

        // optInt also accepts a numeric string such as "2019". Anything non-numeric gives -1.
        this.modelYear = vehicleJsonObject.optInt("veh_model_year".toUpperCase(Locale.US), -1);

        this.makeName = vehicleJsonObject.optString("veh_make_name".toUpperCase(Locale.US), "").trim();

        this.modelName = vehicleJsonObject.optString("veh_model_name".toUpperCase(Locale.US), "").trim();

        // The update timestamp is kept as the text the server sent. It is stored and read back
        // unparsed.
        this.lastUpdateTs = vehicleJsonObject.optString("last_update_ts".toUpperCase(Locale.US), "").trim();

        // optJSONArray returns null when the key is missing or holds a non-array value. store()
        // reads that null as "leave existing records alone".
        this.inspectionTemplates = vehicleJsonObject.optJSONArray("INSPECTION_TEMPLATES");

        this.modules = vehicleJsonObject.optJSONArray("MODULES");

        this.configFlags = vehicleJsonObject.optJSONArray("VEHICLE_CONFIG_FLAGS");

        this.vehicleFlags = vehicleJsonObject.optJSONArray("VEHICLE_FLAGS");

        // These top-level xref values are provisional. A non-empty XREFS array below overwrites
        // all three, even with empty strings when its values are null.
        this.xref1 = vehicleJsonObject.optString("xref_1".toUpperCase(Locale.US), "").trim();

        this.xref2 = vehicleJsonObject.optString("xref_2".toUpperCase(Locale.US), "").trim();

        this.xref3 = vehicleJsonObject.optString("xref_3".toUpperCase(Locale.US), "").trim();

        this.recordVersionNum = vehicleJsonObject.optInt("record_version_num".toUpperCase(Locale.US), -1);

        this.transitlockStatusCode = vehicleJsonObject.optInt("transitlock_status_code".toUpperCase(Locale.US), -1);

//        XREF decoding
        JSONArray xrefs = vehicleJsonObject.optJSONArray("XREFS");
        // Only the first element of XREFS is read; any further elements are ignored. For example,
        // XREFS [{"XREF_VALUE_1":" A1 "}] gives xref1 "A1" while xref2 and xref3 become "".
        if(xrefs != null && xrefs.length() > 0)
        {
            JSONObject xrefObj = xrefs.optJSONObject(0);

            if(xrefObj != null)
            {
                if (xrefObj.isNull("XREF_VALUE_1"))
                {
                    this.xref1 = "";
                }
                else
                {
                    this.xref1 = xrefObj.optString("XREF_VALUE_1", "").trim();
                }

                if (xrefObj.isNull("XREF_VALUE_2"))
                {
                    this.xref2 = "";
                }
                else
                {
                    this.xref2 = xrefObj.optString("XREF_VALUE_2", "").trim();
                }

                if (xrefObj.isNull("XREF_VALUE_3"))
                {
                    this.xref3 = "";
                }
                else
                {
                    this.xref3 = xrefObj.optString("XREF_VALUE_3", "").trim();
                }
            }
        }

        // These three odometer fields are decoded after the xrefs, and their order has no effect
        // because each reads an independent key.
        this.lastOdoReading = vehicleJsonObject.optInt("last_odo_reading".toUpperCase(Locale.US), -1);

        this.expectedHighOdo = vehicleJsonObject.optInt("expected_high_odo".toUpperCase(Locale.US), -1);

        this.expectedLowOdo = vehicleJsonObject.optInt("expected_low_odo".toUpperCase(Locale.US), -1);

    }

    /**
     * The private setters exist for getAll, which fills a new instance from a cursor row. They are
     * synchronized so that readers using the synchronized getters see complete values.
     */
    private synchronized void setVehicleId(Integer vehicleId)
    {
        this.vehicleId = vehicleId;
    }

    private synchronized void setVin(String vin)
    {
        this.vin = vin;
    }

    private synchronized void setPlateNumber(String plateNumber)
    {
        this.plateNumber = plateNumber;
    }

    private synchronized void setPlateState(String plateState)
    {
        this.plateState = plateState;
    }

    private synchronized void setRegStatusAbbr(String regStatusAbbr)
    {
        this.regStatusAbbr = regStatusAbbr;
    }

    private synchronized void setModelYear(Integer modelYear)
    {
        this.modelYear = modelYear;
    }

    private synchronized void setMakeName(String makeName)
    {
        this.makeName = makeName;
    }

    private synchronized void setModelName(String modelName)
    {
        this.modelName = modelName;
    }

    private synchronized void setLastUpdateTs(String lastUpdateTs)
    {
        this.lastUpdateTs = lastUpdateTs;
    }

    private synchronized void setLastOdoReading(Integer lastOdoReading)
    {
        this.lastOdoReading = lastOdoReading;
    }

    private synchronized void setXref1(String xref1) {
        this.xref1 = xref1;
    }

    private synchronized void setXref2(String xref2) {
        this.xref2 = xref2;
    }

    private synchronized void setXref3(String xref3) {
        this.xref3 = xref3;
    }

    private synchronized void setExpectedHighOdo(Integer expectedHighOdo)
    {
        this.expectedHighOdo = expectedHighOdo;
    }

    private synchronized void setExpectedLowOdo(Integer expectedLowOdo)
    {
        this.expectedLowOdo = expectedLowOdo;
    }

    private synchronized void setOpsStatusAbbr(String opsStatusAbbr)
    {
        this.opsStatusAbbr = opsStatusAbbr;
    }

    private synchronized void setAssetTag1(String assetTag1) {
        this.assetTag1 = assetTag1;
    }

    private synchronized void setRecordVersionNum(Integer recordVersionNum) {
        this.recordVersionNum = recordVersionNum;
    }

    /**
     * This is the only public setter, so callers can change the status code after loading. store()
     * then persists it.
     */
    public void setTransitlockStatusCode(Integer transitlockStatusCode) {
        this.transitlockStatusCode = transitlockStatusCode;
    }

    /**
     * A null or empty array returns true without touching the database, so the vehicle keeps its
     * previous config flags. Only a non-empty array replaces them.
     */
    private boolean storeConfigFlags(JSONArray configFlagsJsonArray)
    {
        if (configFlagsJsonArray == null)
        {
            return true;
        }

        if (configFlagsJsonArray.length() == 0)
        {
            return true;
        }

        // Existing flags for this vehicle are cleared before the new set is written, so after
        // success the table holds exactly the flags in the array.
        VehicleConfigFlag.clearVehicleConfig(this.database, this.vehicleId);
        if (!VehicleConfigFlag.fromJson(this.database, this.vehicleId, configFlagsJsonArray))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Unlike the other helpers, this one clears the vehicle's modules before checking the array.
     * Since store() calls it only for a non-null array, an empty modules array deletes all of the
     * vehicle's modules and returns true.
     */
    private boolean storeModules(JSONArray modulesJsonArray)
    {
        JSONObject moduleJsonObject;
        int moduleId;
        VehicleModule vehicleModule;
        // The result starts as false, so an array whose modules all fail to build or store returns
        // false. Each successful storeRow sets it to true and each exception sets it to false, so
        // the later of these events decides the result.
        boolean returnVal = false;

        VehicleModule.clearAllByVehicleId(this.database, this.vehicleId);
        if (modulesJsonArray == null)
        {
            return true;
        }

        if (modulesJsonArray.length() == 0)
        {
            return true;
        }

        for (int i = 0; i < modulesJsonArray.length(); i++)
        {
            try
            {
                moduleJsonObject = modulesJsonArray.getJSONObject(i);
                // A module object without "MODULE_ID" gives -1, which is still passed to the clear
                // call below before the module is rebuilt.
                moduleId = moduleJsonObject.optInt("module_id".toUpperCase(Locale.US), -1);
                // Rows for this module id are cleared before the module is written again, so
                // storing the same payload twice does not add duplicates for that id.
                VehicleModule.clearAllByModuleId(this.database, moduleId);
                vehicleModule = VehicleModule.fromJson(this.database, this.vehicleId, moduleJsonObject);
                if (vehicleModule != null)
                {
                    if (!vehicleModule.storeRow())
                    {
                        Logger.logWarning(TAG + " Vehicle storeModules", "Unable to store vehicle module");
                    }
                    else
                    {
                        returnVal = true;
                    }
                }
                else
                {
                    // A module that VehicleModule.fromJson cannot build is logged with its full
                    // JSON and skipped, and the loop moves on to the next element.
                    Logger.logWarning(TAG + " storeModules", "Unable to create module from JSON: " + moduleJsonObject.toString());
                }
            }
            catch (Exception e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG + " Vehicle storeModules", e.getMessage());
                returnVal = false;
            }
        }

        // The combined result is logged once per call with the vehicle id, whatever the outcome of
        // each module.
        Logger.logStoreResult(TAG + " Vehicle modules", returnVal, this.vehicleId);
        return returnVal;
    }

    /**
     * A null array returns true and keeps existing templates. An empty array still clears them all
     * and returns true, which differs from the flag helpers.
     */
    private boolean storeTemplates(JSONArray templatesJsonArray)
    {
        JSONObject templateJsonObject;
        VehicleInspectionType vehicleInspectionType;
        boolean returnVal = true;

        if (templatesJsonArray == null)
        {
            return true;
        }

        // All templates for the vehicle are removed before any new one is written. A failure
        // partway through therefore leaves only the templates stored before it.
        VehicleInspectionType.clearAllByVehicle(this.database, this.vehicleId);
        for (int i = 0; i < templatesJsonArray.length(); i++)
        {
            try
            {
                templateJsonObject = templatesJsonArray.getJSONObject(i);
                vehicleInspectionType = VehicleInspectionType.fromJson(this.database, this.vehicleId, templateJsonObject);
                // A template that fromJson cannot build is skipped without a log entry. A failed
                // store is logged but does not change the result.
                if (vehicleInspectionType != null)
                {
                    if (!vehicleInspectionType.store())
                    {
                        Logger.logWarning(TAG + " Vehicle storeTemplates", "Unable to store vehicle inspection type with id: " + this.vehicleId);
                    }
                }
            }
            catch (Exception e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG + " Vehicle storeTemplates", e.getMessage());
                returnVal = false;
                // The first exception stops the loop, so the templates after the failing element
                // are not stored, and the method returns false.
                break;
            }
        }
        Logger.logStoreResult(TAG + " Vehicle templates", returnVal, this.vehicleId);
        return returnVal;
    }

    /**
     * This mirrors storeConfigFlags. A null or empty array keeps the existing vehicle flags, and a
     * non-empty one clears and rewrites them.
     */
    private boolean storeVehicleFlags(JSONArray vehicleFlagsJsonArray)
    {
        if (vehicleFlagsJsonArray == null)
        {
            return true;
        }

        if (vehicleFlagsJsonArray.length() == 0)
        {
            return true;
        }

        VehicleFlag.clearVehicleFlags(this.database, this.vehicleId);
        if (!VehicleFlag.fromJson(this.database, this.vehicleId, vehicleFlagsJsonArray))
        {
            return false;
        }
        else
        {
            return true;
        }
    }
           
    /**
     * Clears inspection types, then modules, then the vehicles table. Each step runs only if the
     * previous one reported success, so a failure leaves the later tables untouched. Config flags
     * and vehicle flags are not cleared here.
     */
    public static boolean clearAll(SQLiteDatabase db)
    {
        boolean returnVal = true;
        
        returnVal = VehicleInspectionType.clearAll(db);

        if (returnVal)
        {
            returnVal = VehicleModule.clearAll(db);
            if (returnVal)
            {
                try
                {
                    // A null where clause deletes every row, and delete returns the number of rows
                    // removed.
                    if (db.delete("vehicles", null, null) < 0)
                    {
                        returnVal = false;
                    }
                }

                catch (Exception e)
                {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Logger.logFatal(TAG + " Vehicle clearAll", e.getMessage());
                    returnVal = false;
                }
            }
        }
        return returnVal;
    }
    
    /**
     * Deletes only the vehicles row. Templates, modules and flags stored for the same id stay in
     * their tables. The result is true even when no row matched, since a count of zero still
     * passes the check.
     */
    public static boolean deleteById(SQLiteDatabase db, Integer vehicleId)
    {
        boolean returnVal = false;
        // The id is turned into the where clause before the try block, so a null id throws a
        // NullPointerException to the caller instead of returning false.
        String sql = "vehicle_id=" + vehicleId.toString();
        
        try
        {
            if (db.delete("vehicles", sql, null) >= 0)
            {
                returnVal = true;
            }
        }
        
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " Vehicle delete", e.getMessage());
            returnVal = false;
        }
        return returnVal;
    }

    /*
    ---------- GET ALL VEHICLES -----------------
     */
    public static HashMap<Integer, Vehicle> getAll(SQLiteDatabase db)
    {
        Cursor vehCursor = null;
        Vehicle vehicle;
        Integer vehicleId;
        HashMap<Integer, Vehicle> vehicles = null;

        // The database must be open and writable, even though this method only reads. Otherwise it
        // logs and returns null.
        if (db.isOpen() && !db.isReadOnly())
        {
            try
            {
                String sql = "select * from vehicles";
                vehCursor = db.rawQuery(sql, null);
                // An empty table gives null, not an empty map, so callers must check for null.
                if (vehCursor != null && !vehCursor.isClosed() && vehCursor.getCount() > 0)
                {
                    vehicles = new HashMap<Integer, Vehicle>();
                    vehCursor.moveToFirst();
                    do
                    {
                        vehicle = new Vehicle(db);
                        // The id is read once as the map key and again for the object. A repeated
                        // vehicle_id would let the later row replace the earlier one in the map.
                        vehicleId = vehCursor.getInt(vehCursor.getColumnIndex("vehicle_id"));
                        vehicle.setVehicleId(vehCursor.getInt(vehCursor.getColumnIndex("vehicle_id")));
                        vehicle.setVin(vehCursor.getString(vehCursor.getColumnIndex("veh_vin")));

                        vehicle.setAssetTag1(vehCursor.getString(vehCursor.getColumnIndex("veh_asset_tag_1")));
                        vehicle.assetNumber = vehCursor.getString(vehCursor.getColumnIndex("veh_asset_number"));
                        vehicle.setPlateNumber(vehCursor.getString(vehCursor.getColumnIndex("veh_plate_number")));
                        vehicle.setPlateState(vehCursor.getString(vehCursor.getColumnIndex("veh_plate_state")));
                        vehicle.setRegStatusAbbr(vehCursor.getString(vehCursor.getColumnIndex("veh_reg_status_abbr")));
                        vehicle.setOpsStatusAbbr(vehCursor.getString(vehCursor.getColumnIndex("veh_ops_status_abbr")));
                        vehicle.setModelYear(vehCursor.getInt(vehCursor.getColumnIndex("veh_model_year")));
                        vehicle.setMakeName(vehCursor.getString(vehCursor.getColumnIndex("veh_make_name")));
                        vehicle.setModelName(vehCursor.getString(vehCursor.getColumnIndex("veh_model_name")));

                        vehicle.setXref1(vehCursor.getString(vehCursor.getColumnIndex("xref_1")));
                        vehicle.setXref2(vehCursor.getString(vehCursor.getColumnIndex("xref_2")));
                        vehicle.setXref3(vehCursor.getString(vehCursor.getColumnIndex("xref_3")));

                        vehicle.setLastUpdateTs(vehCursor.getString(vehCursor.getColumnIndex("last_update_ts")));
                        vehicle.setLastOdoReading(vehCursor.getInt(vehCursor.getColumnIndex("last_odo_reading")));
                        vehicle.setExpectedHighOdo(vehCursor.getInt(vehCursor.getColumnIndex("expected_high_odo")));
                        vehicle.setExpectedLowOdo(vehCursor.getInt(vehCursor.getColumnIndex("expected_low_odo")));
                        vehicle.setRecordVersionNum(vehCursor.getInt(vehCursor.getColumnIndex("record_version_num")));
                        vehicle.setTransitlockStatusCode(vehCursor.getInt(vehCursor.getColumnIndex("transitlock_status_code")));

                        // Objects built here have no JSON arrays. Calling store() on one rewrites
                        // its row and none of its child records.
                        vehicles.put(vehicleId, vehicle);
                    }
                    while (vehCursor.moveToNext());
                }
            }
            catch (Exception e)
            {
                // An exception after some rows were read returns the partly filled map. An
                // exception before the first row returns null.
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG + " Vehicle getAllVehiclesHashMap", e.getMessage());
            }
            finally
            {
                if (vehCursor != null)
                {
                    vehCursor.close();
                }
            }
        }
        else
        {
            Logger.logFatal(TAG + " Vehicle get", "DB is closed or Read-Only.");
        }

        return vehicles;
    }


    /**
     * Get row count for vehicle
     *
     * @return int
     */
    public static int getRowCount()
    {
        Cursor vehCursor = null;
        int returnVal = -1;
        SQLiteDatabase db = AppReve.getInstance2().getBackupDatabase();

        if (db.isOpen())
        {
            try
            {
                // The count is aliased as cnt so it can be read by column name. A count query
                // always yields one row, so 0 is returned for an empty table.
                String sql = "select count(*) as cnt from vehicles";
                vehCursor = db.rawQuery(sql, null);
                if (vehCursor != null && !vehCursor.isClosed() && vehCursor.getCount() > 0)
                {
                    vehCursor.moveToFirst();
                    returnVal = vehCursor.getInt(vehCursor.getColumnIndex("cnt"));
                }
            }
            catch (Exception e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG + " Vehicle getRowCount", e.getMessage());
                returnVal = -1;
            }
            finally
            {
                if (vehCursor != null)
                {
                    vehCursor.close();
                }
            }
        }
        return returnVal;
    }

    /**
     * The vehicles row is written first, then templates, modules, config flags and vehicle flags,
     * each only when its array is non-null. A failing step is logged and the later steps still
     * run. With an id of zero or less, nothing is written and the result is false.
     */
    public Boolean store()
    {
        String sql;
        boolean returnVal = false;
        boolean allStored = true;

        if (this.database != null && this.database.isOpen() && !this.database.isReadOnly())
        {
            try
            {
                ContentValues vehValues = new ContentValues();
                // Zero, negative or null ids, including the -1 default, skip every write below.
                if(this.vehicleId != null && this.vehicleId > 0)
                {
                    vehValues.put("vehicle_id", this.vehicleId);

                    // An empty VIN, asset tag or asset number is stored as SQL NULL rather than
                    // "". The other strings are put as they are, so an empty plate number stays ""
                    // and a null xref becomes NULL.
                    if (this.vin != null && !this.vin.isEmpty())
                    {
                        vehValues.put("veh_vin", this.vin);
                    }
                    else
                    {
                        vehValues.putNull("veh_vin");
                    }

                    if (this.assetTag1 != null && !this.assetTag1.isEmpty())
                    {
                        vehValues.put("veh_asset_tag_1", this.assetTag1);
                    }
                    else
                    {
                        vehValues.putNull("veh_asset_tag_1");
                    }

                    if (this.assetNumber != null && !this.assetNumber.isEmpty())
                    {
                        vehValues.put("veh_asset_number", this.assetNumber);
                    }
                    else
                    {
                        vehValues.putNull("veh_asset_number");
                    }

                    vehValues.put("veh_plate_number", this.plateNumber);
                    vehValues.put("veh_plate_state", this.plateState);
                    vehValues.put("veh_reg_status_abbr", this.regStatusAbbr);
                    vehValues.put("veh_ops_status_abbr", this.opsStatusAbbr);
                    vehValues.put("veh_model_year", this.modelYear);
                    vehValues.put("veh_make_name", this.makeName);
                    vehValues.put("veh_model_name", this.modelName);

                    vehValues.put("xref_1", this.xref1);
                    vehValues.put("xref_2", this.xref2);
                    vehValues.put("xref_3", this.xref3);

                    vehValues.put("last_update_ts", this.lastUpdateTs);
                    vehValues.put("last_odo_reading", this.lastOdoReading);
                    vehValues.put("expected_high_odo", this.expectedHighOdo);
                    vehValues.put("expected_low_odo", this.expectedLowOdo);
                    vehValues.put("record_version_num", this.recordVersionNum);
                    vehValues.put("transitlock_status_code", this.transitlockStatusCode);

                    // Insert is ignored for an existing row, which is then updated instead
                    if (-1 == this.database.insertWithOnConflict("vehicles", null, vehValues, SQLiteDatabase.CONFLICT_IGNORE))
                    {
                        // The update matches on vehicle_id alone and writes all the same columns
                        // that the insert tried.
                        sql = "vehicle_id=" + this.vehicleId.toString();
                        // An update count of zero, for example when the insert failed for some
                        // reason other than a conflict, marks the row as not stored.
                        if (this.database.update("vehicles", vehValues, sql, null) <= 0)
                        {
                            Logger.logWarning(TAG + " Vehicle", "Unable to update vehicle for vehicle id: " + this.vehicleId);
                            allStored = false;
                        }
                    }

                    if (this.inspectionTemplates != null)
                    {
                        if (!storeTemplates(this.inspectionTemplates))
                        {
                            Logger.logWarning(TAG + " Vehicle", "Unable to store inspection templates for vehicle id: " + this.vehicleId);
                            allStored = false;
                        }
                    }
                    if (this.modules != null)
                    {
                        if (!storeModules(this.modules))
                        {
                            Logger.logWarning(TAG + " Vehicle", "Unable to store modules for vehicle id: " + this.vehicleId);
                            allStored = false;
                        }
                    }
                    if (this.configFlags != null)
                    {
                        if (!storeConfigFlags(this.configFlags))
                        {
                            Logger.logWarning(TAG + " Vehicle", "Unable to store config flags for vehicle id: " + this.vehicleId);
                            allStored = false;
                        }
                    }
                    // A vehicle-flag failure leaves the result false without touching allStored.
                    // In every other case the result is allStored, which is true only if the row
                    // and every attempted child step succeeded.
                    if (this.vehicleFlags != null && !storeVehicleFlags(this.vehicleFlags))
                    {
                        Logger.logWarning(TAG + " Vehicle", "Unable to store vehicle flags for vehicle id: " + this.vehicleId);
                    }
                    else
                    {
                        returnVal = allStored;
                    }
                }
            }

            catch (Exception e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG + " Vehicle storeRow", e.getMessage());
                // Any exception raised by the row write or a helper ends the whole store, so later
                // child steps are skipped and the result is false.
                returnVal = false;
            }
        }
        else
        {
            returnVal = true;
        }
        // The result is logged with the vehicle id on every path, including the one that wrote
        // nothing.
        Logger.logStoreResult(TAG + " Vehicle store", returnVal, this.vehicleId);
        return returnVal;
    }

    public synchronized String getAssetNumber()
    {
        return this.assetNumber;
    }

    public synchronized Integer getExpectedHighOdo()
    {
        return this.expectedHighOdo;
    }

    /**
     * Returns -1 on a fresh object until the JSON constructor, a loader or getAll sets a real id.
     */
    public synchronized Integer getVehicleId()
    {
        return this.vehicleId;
    }

    public synchronized Integer getLastOdoReading()
    {
        return this.lastOdoReading;
    }

    public synchronized String getPlateNumber()
    {
        return this.plateNumber;
    }

    public synchronized String getMakeName()
    {
        return this.makeName;
    }

    public synchronized String getModelName()
    {
        return this.modelName;
    }

    public synchronized String getOpsStatusAbbr()
    {
        return this.opsStatusAbbr;
    }

    public synchronized String getRegStatusAbbr()
    {
        return this.regStatusAbbr;
    }

    public synchronized String getPlateState()
    {
        return this.plateState;
    }

    public synchronized Integer getTransitlockStatusCode()
    {
        return this.transitlockStatusCode;
    }

    public synchronized Integer getRecordVersionNum()
    {
        return this.recordVersionNum;
    }

    public synchronized String getVin()
    {
        return this.vin;
    }

    public synchronized Integer getModelYear()
    {
        return this.modelYear;
    }

    /**
     * Replaces the scalar fields from the row with this id and returns true. If no row matches,
     * the fields are left unchanged and the result is false. The JSON arrays are never touched.
     */
    public Boolean loadById(Integer vehicleId)
    {
        String sql;

        Cursor vehCursor = null;
        boolean returnVal = false;

        // The id is concatenated into the SQL, so a null id throws a NullPointerException before
        // the try block.
        sql = "select * from vehicles where vehicle_id=" + vehicleId.toString();
        try
        {
            vehCursor = database.rawQuery(sql, null);
            // Only the first row is read. The where clause on vehicle_id is expected to match at
            // most one row.
            if (vehCursor != null && !vehCursor.isClosed() && vehCursor.getCount() > 0)
            {
                vehCursor.moveToFirst();
                this.vehicleId = vehCursor.getInt(vehCursor.getColumnIndex("vehicle_id"));
                this.vin = vehCursor.getString(vehCursor.getColumnIndex("veh_vin"));
                this.assetTag1 = vehCursor.getString(vehCursor.getColumnIndex("veh_asset_tag_1"));
                this.assetNumber = vehCursor.getString(vehCursor.getColumnIndex("veh_asset_number"));
                this.plateNumber = vehCursor.getString(vehCursor.getColumnIndex("veh_plate_number"));
                this.plateState = vehCursor.getString(vehCursor.getColumnIndex("veh_plate_state"));
                this.regStatusAbbr = vehCursor.getString(vehCursor.getColumnIndex("veh_reg_status_abbr"));
                this.opsStatusAbbr = vehCursor.getString(vehCursor.getColumnIndex("veh_ops_status_abbr"));
                this.modelYear = vehCursor.getInt(vehCursor.getColumnIndex("veh_model_year"));
                this.makeName = vehCursor.getString(vehCursor.getColumnIndex("veh_make_name"));
                this.modelName = vehCursor.getString(vehCursor.getColumnIndex("veh_model_name"));

                this.xref1 = vehCursor.getString(vehCursor.getColumnIndex("xref_1"));
                this.xref2 = vehCursor.getString(vehCursor.getColumnIndex("xref_2"));
                this.xref3 = vehCursor.getString(vehCursor.getColumnIndex("xref_3"));

                this.lastUpdateTs = vehCursor.getString(vehCursor.getColumnIndex("last_update_ts"));
                this.lastOdoReading = vehCursor.getInt(vehCursor.getColumnIndex("last_odo_reading"));
                this.expectedHighOdo = vehCursor.getInt(vehCursor.getColumnIndex("expected_high_odo"));
                this.expectedLowOdo = vehCursor.getInt(vehCursor.getColumnIndex("expected_low_odo"));
                this.recordVersionNum = vehCursor.getInt(vehCursor.getColumnIndex("record_version_num"));
                this.transitlockStatusCode = vehCursor.getInt(vehCursor.getColumnIndex("transitlock_status_code"));

                returnVal = true;
            }
        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " Vehicle: unable to load Vehicle", e.getMessage());
        }
        finally
        {
            if (vehCursor != null)
            {
                vehCursor.close();
            }
        }
        return returnVal;
    }

    /**
     * Looks up a vehicle by asset number or VIN and returns the resulting vehicleId field. When
     * nothing matches, the fields are unchanged and the previous id comes back, which is -1 for a
     * fresh object.
     */
    public Integer loadByAssetTagOrVin(String assetOrVIN)
    {
        String sql;
        Cursor vehCursor = null;
        // String.valueOf turns a null argument into the text "null", which is then searched for
        // like any other value.
        String value = String.valueOf(assetOrVIN);

        try
        {
            // The same value is bound to both placeholders. COLLATE NOCASE attaches only to the
            // veh_vin comparison, so a VIN matches case-insensitively while the asset number must
            // match exactly. The asset tag column is not searched.
            sql = "select * from vehicles where veh_asset_number=? or veh_vin=? COLLATE NOCASE";
            vehCursor = database.rawQuery(sql, new String[] { value, value });
            if (vehCursor != null && !vehCursor.isClosed() && vehCursor.getCount() > 0)
            {
                // When several rows match, the first one the query returns fills the object.
                vehCursor.moveToFirst();
                this.vehicleId = vehCursor.getInt(vehCursor.getColumnIndex("vehicle_id"));

                this.vin = vehCursor.getString(vehCursor.getColumnIndex("veh_vin"));
                this.assetTag1 = vehCursor.getString(vehCursor.getColumnIndex("veh_asset_tag_1"));
                this.assetNumber = vehCursor.getString(vehCursor.getColumnIndex("veh_asset_number"));
                this.plateNumber = vehCursor.getString(vehCursor.getColumnIndex("veh_plate_number"));
                this.plateState = vehCursor.getString(vehCursor.getColumnIndex("veh_plate_state"));
                this.regStatusAbbr = vehCursor.getString(vehCursor.getColumnIndex("veh_reg_status_abbr"));
                this.opsStatusAbbr = vehCursor.getString(vehCursor.getColumnIndex("veh_ops_status_abbr"));
                this.modelYear = vehCursor.getInt(vehCursor.getColumnIndex("veh_model_year"));
                this.makeName = vehCursor.getString(vehCursor.getColumnIndex("veh_make_name"));
                this.modelName = vehCursor.getString(vehCursor.getColumnIndex("veh_model_name"));

                this.xref1 = vehCursor.getString(vehCursor.getColumnIndex("xref_1"));
                this.xref2 = vehCursor.getString(vehCursor.getColumnIndex("xref_2"));
                this.xref3 = vehCursor.getString(vehCursor.getColumnIndex("xref_3"));

                this.lastUpdateTs = vehCursor.getString(vehCursor.getColumnIndex("last_update_ts"));
                this.lastOdoReading = vehCursor.getInt(vehCursor.getColumnIndex("last_odo_reading"));
                this.expectedHighOdo = vehCursor.getInt(vehCursor.getColumnIndex("expected_high_odo"));
                this.expectedLowOdo = vehCursor.getInt(vehCursor.getColumnIndex("expected_low_odo"));
                this.recordVersionNum = vehCursor.getInt(vehCursor.getColumnIndex("record_version_num"));
                this.transitlockStatusCode = vehCursor.getInt(vehCursor.getColumnIndex("transitlock_status_code"));
            }
        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " Vehicle loadVehicleFromAssetTagOrVIN", e.getMessage());
        }
        finally
        {
            if (vehCursor != null)
            {
                vehCursor.close();
            }
        }
        return this.vehicleId;
    }


}
