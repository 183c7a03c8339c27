/*
 * Refreshes locally stored vehicles from the portal in one of three modes chosen by the bundle's
 * TYPE, and reports progress, completion and errors as VehicleUpdateEvents on the default
 * EventBus. The full refresh fetches the vehicle list with loadVehicleList(). updateVehicles()
 * then fetches each vehicle's details, replaces the local copy and deletes local vehicles that
 * were not refreshed in this run. The single-vehicle and diagnostics modes call updateVehicle()
 * for the VEHICLE_ID in the bundle's MAP.
 */
package com.mivolix.android.transitcheck.tasks;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.support.DeltaHelper;
import com.mivolix.android.transitcheck.commands.CommandScheduler;
import com.mivolix.android.transitcheck.inspection.Vehicle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import app.task.NetworkTask;
import app.util.Logger;

/**
 * Loads vehicles from the portal, either all of them or a single one, and stores them locally.
 */
public class VehicleUpdateTask extends NetworkTask {
    private static final String TAG = VehicleUpdateTask.class.getSimpleName();
    /**
     * Defaults to REGULAR_ALL when the bundle has no TYPE, but stays null when there is no bundle
     * at all, and runNetworkTask() needs it set.
     */
    private UpdateType type = null;
    /**
     * Parameters from the bundle's MAP. REGULAR_SINGLE reads VEHICLE_ID from it without a null
     * check, while the full refresh treats null as "load the list".
     */
    private HashMap<String, String> params = null;
    /**
     * Ids stored successfully during updateVehicles(); every local vehicle missing from this list
     * is deleted at the end of that method.
     */
    private final ArrayList<Integer> updatedVehicleIds;

    public VehicleUpdateTask(Bundle bundle) {
        super(bundle, 16);
        if (bundle != null) {
            params = (HashMap) bundle.getSerializable("MAP");
            if ((type = (UpdateType) bundle.getSerializable("TYPE")) == null) {
                type = UpdateType.REGULAR_ALL;
            }
        }
        updatedVehicleIds = new ArrayList<>();
    }

    /**
     * Returns the VEHICLES array or null. A progress event with the vehicle count is posted when
     * the array is present, and an error event is posted when the request throws.
     */
    private JSONArray loadVehicleList() {
        String path = AppReve.getInstance().getApplicationContext().getString(R.string.URL_VEHICLELIST);
        JSONArray array = null;
        try {
            JSONObject object = fetchJson(store.getBaseUrl() + path);
            if (object != null) {
                array = object.optJSONArray("VEHICLES");
                if (array != null) {
                    EventBus.getDefault()
                            .post(new VehicleUpdateEvent("VEHICLES_UPDATE_PROGRESS", "Loading " + array.length() + " Vehicles."));
                }
            } else {
                Logger.logWarning(TAG + " TaskUpdateVehicles", "null json object returned for TaskUpdateVehicles");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logError(TAG + " TaskUpdateVehicles", e.getMessage());
            EventBus.getDefault().post(new VehicleUpdateEvent("VEHICLES_UPDATE_ERROR", e.getMessage()));
        }
        return array;
    }

    /**
     * Returns true only when the details were fetched and Vehicle.store() succeeded. A null id, a
     * null response or an exception all give false, and only the exception posts an error event.
     */
    private boolean updateVehicle(String vehicleId) {
        Context applicationContext = AppReve.getInstance().getApplicationContext();
        String baseUrl = store.getBaseUrl();
        String path = applicationContext.getString(R.string.URL_VEHICLEINFO);
        boolean saved = false;
        if (vehicleId != null) {
            try {
                JSONObject object = fetchJson(baseUrl + path + vehicleId);
                if (object != null) {
                    saved = new Vehicle(database, object).store();
                } else {
                    Logger.logWarning(TAG + " TaskUpdateVehicles", "returned null object for TaskUpdateVehicles");
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logError(TAG + " TaskUpdateVehicles", e.getMessage());
                String message = "Error retrieving Staff: " + e.getMessage();
                EventBus.getDefault().post(new VehicleUpdateEvent("VEHICLES_UPDATE_ERROR", message));
            }
        }
        return saved;
    }

    private void updateVehicles(JSONArray array) {
        Context applicationContext = AppReve.getInstance().getApplicationContext();
        String baseUrl = store.getBaseUrl();
        String path = applicationContext.getString(R.string.URL_VEHICLEINFO);
        for (int i = 0; i < array.length(); i++) {
            try {
                // Entries without VEHICLE_ID get -1 and are skipped. A missing entry object
                // throws, which the catch below absorbs so the remaining entries still run.
                Integer vehicleId = array.optJSONObject(i).optInt("VEHICLE_ID", -1);
                if (vehicleId >= 0) {
                    JSONObject object = fetchJson(baseUrl + path + vehicleId.toString());
                    if (object != null) {
                        // A response without INSPECTION_TEMPLATES leaves the local vehicle
                        // untouched and its id unrecorded.
                        if (object.has("INSPECTION_TEMPLATES")) {
                            // Replace an existing copy of the vehicle before saving the new one
                            if (new Vehicle(database).loadById(vehicleId)) {
                                DeltaHelper.deleteVehicle(vehicleId, false);
                            }
                            if (new Vehicle(database, object).store()) {
                                // Recording the id shields the vehicle from the cleanup pass, and
                                // the delta is removed only after a successful store.
                                updatedVehicleIds.add(vehicleId);
                                app.cache.delta.DeltaHelper.removeSuccessfulDelta(vehicleId, -1, 0);
                            } else {
                                Logger.logWarning(TAG + " TaskUpdateVehicles",
                                        "unable to store vehicle with vehicle id: " + vehicleId);
                            }
                        } else {
                            Logger.logWarning(TAG + " TaskUpdateVehicles", "null json object returned by TaskUpdateVehicles");
                        }
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logError(TAG + " TaskUpdateVehicles Error retrieving Vehicle: " + path, e.getMessage());
            }
        }
        // Vehicles stored locally but no longer delivered by the portal are removed
        HashMap<Integer, Vehicle> map = Vehicle.getAll(database);
        // Removal depends on updatedVehicleIds alone, so a listed vehicle whose fetch, template
        // check or store failed in this run is deleted as well. Example: with local vehicles 1, 2
        // and 3, of which only 1 and 2 stored, vehicle 3 is deleted.
        if (map != null && !map.isEmpty()) {
            for (Integer vehicleId : updatedVehicleIds) {
                map.remove(vehicleId);
            }
            for (Map.Entry<Integer, Vehicle> entry : map.entrySet()) {
                DeltaHelper.deleteVehicle(entry.getKey(), true);
            }
        }
    }

    @Override
    public void runNetworkTask() {
        EventBus eventBus;
        VehicleUpdateEvent event;
        switch (type) {
            case REGULAR_SINGLE:
                // This mode posts no completion event; a failure is only logged, apart from the
                // error event updateVehicle() posts on an exception.
                if (!updateVehicle(params.get("VEHICLE_ID"))) {
                    Logger.logWarning(TAG, "Unable to update vehicle with id: " + params.get("VEHICLE_ID"));
                }
                break;
            case DIAGNOSTICS:
                {
                    HashMap<String, String> map = params;
                    EventBus errorBus;
                    VehicleUpdateEvent errorEvent;
                    // Unlike REGULAR_SINGLE, this mode checks the map and always posts one
                    // COMPLETE or ERROR event.
                    if (map != null && map.containsKey("VEHICLE_ID")) {
                        if (updateVehicle(params.get("VEHICLE_ID"))) {
                            eventBus = EventBus.getDefault();
                            event = new VehicleUpdateEvent("VEHICLES_UPDATE_COMPLETE",
                                    "Loading/Updating Vehicle via web service is successful.");
                            eventBus.post(event);
                            break;
                        }
                        errorBus = EventBus.getDefault();
                        errorEvent = new VehicleUpdateEvent("VEHICLES_UPDATE_ERROR", "Unable to communicate with the web service.");
                    } else {
                        errorBus = EventBus.getDefault();
                        errorEvent = new VehicleUpdateEvent("VEHICLES_UPDATE_ERROR", "Unable to Load Vehicle due to invalid hashMap.");
                    }
                    errorBus.post(errorEvent);
                    break;
                }
            default:
                {
                    EventBus.getDefault()
                            .post(new VehicleUpdateEvent("VEHICLES_UPDATE_PROGRESS", "Loading Vehicles from portal."));
                    HashMap<String, String> map = params;
                    // The list is fetched when params is null or holds VEHICLES or VEHICLE_MODULES
                    // among its values. Otherwise nothing is loaded, yet the COMPLETE event is
                    // still posted.
                    if (map == null || map.containsValue("VEHICLES") || params.containsValue("VEHICLE_MODULES")) {
                        JSONArray array = loadVehicleList();
                        // A missing or empty list skips updateVehicles(), so the deletion pass
                        // does not run and local vehicles stay as they are.
                        if (array != null && array.length() > 0) {
                            updateVehicles(array);
                        }
                    }
                    eventBus = EventBus.getDefault();
                    event = new VehicleUpdateEvent("VEHICLES_UPDATE_COMPLETE", "Loading Vehicles is complete.");
                    eventBus.post(event);
                    break;
                }
        }
        // The command is acknowledged for every update type, but only for a positive queue id.
        Long id = queueId;
        if (id != null && id > 0L) {
            CommandScheduler.failCommand(queueId, 2, "");
        }
    }

    public class VehicleUpdateEvent {
        private final String message;
        private final String status;

        public VehicleUpdateEvent(String status, String message) {
            this.message = message;
            this.status = status;
        }

        public String getMessage() {
            return message;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * Chosen through the bundle's TYPE; any value other than REGULAR_SINGLE or DIAGNOSTICS takes
     * the full refresh in the default branch.
     */
    public enum UpdateType {
        REGULAR_ALL,
        REGULAR_SINGLE,
        DIAGNOSTICS
    }
}
