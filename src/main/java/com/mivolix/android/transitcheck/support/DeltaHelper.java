/*
 * Applies staff and vehicle changes from the server to the app's backup database. deleteStaff and
 * deleteVehicle take AppReve.mutex and turn off foreign key enforcement. They then remove
 * dependent rows before the main row, turn enforcement back on and report false if any step
 * failed. storeStaff replaces a staff member by deleting any existing record, storing the new one
 * and then importing its menus, roles, facilities and flags. applyStaffDelta unwraps the RESULTS
 * or ERRORS array around that data, calls storeStaff and schedules a follow-up task on success,
 * while describeFailure turns numeric type and reason codes into a log message.
 */
package com.mivolix.android.transitcheck.support;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import app.database.ConfigStore;
import app.database.Staff;
import app.scheduler.TaskScheduler;
import app.util.Logger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.ReportHistoryVehicleDao;
import com.mivolix.android.transitcheck.inspection.StaffFacility;
import com.mivolix.android.transitcheck.inspection.StaffFlags;
import com.mivolix.android.transitcheck.inspection.StaffMenu;
import com.mivolix.android.transitcheck.inspection.StaffMetrics;
import com.mivolix.android.transitcheck.inspection.StaffRoles;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.inspection.VehicleInspectionType;
import com.mivolix.android.transitcheck.inspection.VehicleModule;
import com.mivolix.android.transitcheck.services.TaskFactory;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeltaHelper {

    private static final String TAG = DeltaHelper.class.getSimpleName();

    /**
     * DELETE STAFF
     */
    public static boolean deleteStaff(Integer staffId) {
        // Every operation here uses the backup database from the AppReve singleton.
        SQLiteDatabase database = AppReve.getInstance().getBackupDatabase();
        try {
            // Acquired before the inner try, so the finally releases the mutex only after it was
            // taken. If acquire itself throws, the outer catch logs it and false is returned.
            AppReve.mutex.acquire();
            try {
                // Disables SQLite foreign key enforcement so the child rows and the staff row can
                // be removed in this order without constraint checks between them.
                database.execSQL("PRAGMA foreign_keys = 0");
                // success starts from the facility result. Each later failed step also sets it
                // false, but every step still runs so as much as possible is removed.
                boolean success = StaffFacility.clearUser(database, staffId);
                if (!success) {
                    Logger.logWarning(TAG + " Delta Helper", "unable to clear facilities for user with id: " + staffId);
                }
                if (!StaffFlags.clearUser(database, staffId)) {
                    //set return value to false if not deleted and log error.
                    success = false;
                    Logger.logWarning(TAG + " Delta Helper", "unable to clear flags for user with id: " + staffId);
                }
                if (!StaffMenu.clearUser(database, staffId)) {
                    //set return value to false if not deleted and log error.
                    success = false;
                    Logger.logWarning(TAG + " Delta Helper", "unable to clear menu for user with id: " + staffId);
                }
                if (!StaffMetrics.clearUser(database, staffId)) {
                    //set return value to false if not deleted and log error.
                    success = false;
                    Logger.logWarning(TAG + " Delta Helper", "unable to delete metrics for user with id: " + staffId);
                }
                if (!StaffRoles.clearUser(database, staffId)) {
                    //set return value to false if not deleted and log error.
                    success = false;
                    Logger.logWarning(TAG + " Delta Helper", "unable to clear roles for user with id: " + staffId);
                }
                if (!Staff.deleteById(database, staffId.longValue())) {
                    //set return value to false if not deleted and log error.
                    success = false;
                    Logger.logWarning(TAG + " Delta Helper", "unable to delete staff for user with id: " + staffId);
                }
                // Written even when one of the steps above failed; the return value carries that
                // outcome.
                Logger.logDebug(TAG + " Delta Helper", "Deleted staff with id: " + staffId);
                // Restores enforcement before returning; the finally then releases the mutex.
                database.execSQL("PRAGMA foreign_keys = 1");
                return success;
            } finally {
                AppReve.mutex.release();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " Staff Delta Helper", e.getMessage());
        }
        return false;
    }

    /**
     * DELETE VEHICLE
     */
    public static boolean deleteVehicle(Integer vehicleId, boolean clearHistory) {
        SQLiteDatabase database = AppReve.getInstance().getBackupDatabase();
        // ConfigStore is read and written here only for the last inspected vehicle id.
        ConfigStore config = new ConfigStore();
        try {
            AppReve.mutex.acquire();
            try {
                database.execSQL("PRAGMA foreign_keys = 0");
                // History rows are removed only on request. isVehicleStored is checked first so a
                // vehicle without history is not logged as a failure, and a failed history delete
                // is only logged without changing the result.
                if (clearHistory) {
                    if (ReportHistoryVehicleDao.isVehicleStored(database, vehicleId) && !ReportHistoryVehicleDao.clearVehicleById(database, vehicleId)) {
                        Logger.logWarning(TAG + " Delta Helper", "unable to delete history vehicle with id: " + vehicleId);
                    }
                    //verify if latest inspected vehicle
                    if (config.getLastInspVehicle() != null && config.getLastInspVehicle().equals(vehicleId)) {
                        // Resets the remembered last inspected vehicle so it no longer names the
                        // deleted one.
                        config.setLastInspVehicle(-1);
                    }
                }

                // Unlike deleteStaff, success starts true and only the three deletes below can
                // clear it.
                boolean success = true;
                if (!VehicleInspectionType.clearAllByVehicle(database, vehicleId)) {
                    //set return value to false if not deleted and log error.
                    success = false;
                    Logger.logWarning(TAG + " Delta Helper", "unable to clear vehicle inspection type for vehicle with id: " + vehicleId);
                }
                if (!VehicleModule.clearAllByVehicleId(database, vehicleId)) {
                    //set return value to false if not deleted and log error.
                    success = false;
                    Logger.logWarning(TAG + " Delta Helper", "unable to clear vehicle module for vehicle with id: " + vehicleId);
                }
                if (!Vehicle.deleteById(database, vehicleId)) {
                    //set return value to false if not deleted and log error.
                    success = false;
                    Logger.logWarning(TAG + " Delta Helper", "unable to delete vehicle vehicle with id: " + vehicleId);
                }
                Logger.logDebug(TAG + " Delta Helper", "Deleted vehicle with id: " + vehicleId);
                database.execSQL("PRAGMA foreign_keys = 1");
                // Returning inside the try still runs the finally, so the mutex is released on
                // both success and failure.
                return success;
            } finally {
                AppReve.mutex.release();
            }
        } catch (Exception e) {
            Logger.logFatal(TAG + " Vehicle Delta Helper", e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return false;
    }

    /**
     * DESCRIBE FAILURE
     */
    public static String describeFailure(int type, int reason) {
        // Builds the message from two independent switches; for example type 2 with reason 1 gives
        // "Get all for: Template due to failed delete".
        String temp = "Get all for: ";
        switch (type) {
            case 5:
                temp += "Alt Template Images";
                break;
            case 4:
                temp += "Form";
                break;
            case 3:
                temp += "Image";
                break;
            case 1:
                temp += "Staff";
                break;
            case 2:
                temp += "Template";
                break;
            case 0:
                temp += "Vehicle";
                break;
            default:
                // An unknown type still gets a reason appended, so type 9 with reason 0 gives "Get
                // all for: Invalid Type Provided due to invalid row count".
                temp += "Invalid Type Provided";
        }

        switch (reason) {
            case 3:
                temp += " due to failed deltas max counter";
                break;
            case 1:
                temp += " due to failed delete";
                break;
            case 2:
                temp += " due to exception thrown";
                break;
            case 0:
                temp += " due to invalid row count";
                break;
            default:
                // This text has no "due to" prefix, so reason 7 appends " Invalid Reason Provided"
                // directly after the type text.
                temp += " Invalid Reason Provided";
        }
        return temp;
    }

    /**
     * STORE STAFF
     */
    public static boolean storeStaff(Integer staffId, JSONObject userData, ArrayList<Integer> stored) {
        SQLiteDatabase database = AppReve.getInstance().getBackupDatabase();
        boolean success = false;
        // A null userData returns false without touching the database.
        if (userData != null) {
            // Each section is read as a string under an upper-case key such as STAFF_ROLES; a
            // missing section becomes an empty string.
            String facilities = userData.optString("facilities".toUpperCase(Locale.US), ""),
                    roles = userData.optString("staff_roles".toUpperCase(Locale.US), ""),
                    menus = userData.optString("menus".toUpperCase(Locale.US), ""),
                    flags = userData.optString("staff_flags".toUpperCase(Locale.US), "");
            //clear current staff.
            Staff staff = new Staff(database);
            // An existing record is removed with all its child rows before the new data is stored,
            // and the result of deleteStaff is not checked. Only this step runs under
            // AppReve.mutex; the stores below do not take it.
            if (staff.loadById(staffId)) {
                //clear staff if exist
                deleteStaff(staffId);
            }

            //store staff
            staff = new Staff(database);
            // Uses a new instance, so nothing loaded by loadById carries into the stored record.
            staff.loadFromJson(userData);
            // If the staff row cannot be stored, no sections are imported and false is returned.
            if (staff.store()) {
                //store staff menus
                success = true;
                if (menus != null && !menus.isEmpty()) {
                    // Child rows are keyed by the id of the stored record, staff.getId(), not by
                    // the staffId argument.
                    if (!StaffMenu.fromJson(database, staff.getId(), menus)) {
                        success = false;
                        Logger.logWarning(TAG + " Delta Helper", "unable to store staff menu for user with id: " + staffId);

                    }
                } else {
                    // Missing menus, roles or flags each count as a failure, while facilities
                    // below are optional.
                    success = false;
                    Logger.logWarning(TAG + " Delta Helper", "Menu is returned null in deltahelper");
                }

                if (roles != null && !roles.isEmpty()) {
                    if (!StaffRoles.fromJson(database, staff.getId(), roles)) {
                        success = false;
                        Logger.logWarning(TAG + " Delta Helper", "unable to store staff roles for user with id: " + staffId);
                    }
                } else {
                    success = false;
                    Logger.logWarning(TAG + " Delta Helper", "Roles is returned null in deltahelper");
                }

                // No else branch: an empty facilities section leaves success unchanged.
                if (facilities != null && !facilities.isEmpty())

                    if (!StaffFacility.importFromJson(database, staff.getId(), facilities)) {
                        success = false;
                        Logger.logWarning(TAG + " Delta Helper", "unable to store facilities for user with id: " + staffId);

                    }
                if (flags != null && !flags.isEmpty()) {
                    if (!StaffFlags.fromJson(database, staff.getId(), flags)) {
                        success = false;
                        Logger.logWarning(TAG + " Delta Helper", "unable to store staff flags for user with id: " + staffId);
                    }
                } else {
                    success = false;
                    Logger.logWarning(TAG + " Delta Helper", "Flags is returned null in deltahelper");
                }
                // staffId is recorded whenever the staff row was stored, even if a section import
                // failed and false is returned.
                if (stored != null)
                    stored.add(staffId);
            } else {
                Logger.logWarning(TAG + " Delta Helper", "unable to store staff for user with id: " + staffId);
            }
        }
        return success;
    }

    /**
     * APPLY STAFF DELTA
     */
    public static boolean applyStaffDelta(Integer staffId, JSONObject userData, ArrayList<Integer> stored) {
        if (userData != null) {
            // Server responses wrap the data in a RESULTS or ERRORS array; RESULTS is checked
            // first.
            JSONArray result = userData.optJSONArray("RESULTS");
            JSONArray errors = userData.optJSONArray("ERRORS");
            if (result != null) {
                // Only the first result object is applied; an empty array gives a null object,
                // which storeStaff turns into false.
                if (DeltaHelper.storeStaff(staffId, result.optJSONObject(0), stored)) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("staff_id".toUpperCase(Locale.US), staffId);
                    // On success a task of type 35 is scheduled with the staff id in the bundle
                    // under the key STAFF_ID.
                    AppReve.getInstance().getAppSession().schedule(TaskFactory.createTask(35, bundle), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
                    return true;
                }
            } else if (errors != null) {
                // Only the first error object is logged, and the method then returns false.
                JSONObject temp = errors.optJSONObject(0);
                if (temp != null) {
                    Logger.logWarning(TAG + " Delta Helper", "RECEIVED ERRORS: " + temp.toString());
                }
            } else {
                // A response with neither array is treated as nothing to apply and reported as
                // success.
                return true;
            }
        }

        // Reached for a null userData, a failed store, or an ERRORS response.
        return false;
    }
}
