/*
 * Resynchronises the local vehicle table with the portal's VEHICLES list. runNetworkTask fetches
 * the array, and processVehicles replaces each vehicle that carries INSPECTION_TEMPLATES by
 * deleting any local copy and storing the new one. It then deletes local vehicles not stored in
 * this run. Afterwards the task clears successful deltas, writes a VEHICLES version row with the
 * entry count, posts status events and reports a command queue id, if present, through
 * CommandScheduler.
 */
package com.mivolix.android.transitcheck.tasks;

import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.commands.CommandScheduler;
import com.mivolix.android.transitcheck.inspection.DbVersion;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.support.DeltaHelper;

import app.task.NetworkTask;
import app.util.DateUtils;
import app.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateVehiclesTask extends NetworkTask {
    private static final String TAG = UpdateVehiclesTask.class.getSimpleName();

    /**
     * Collects the ids of vehicles stored successfully in processVehicles; the prune step keeps
     * exactly these.
     */
    private final ArrayList<Integer> vehicles = new ArrayList<>();

    public UpdateVehiclesTask(Bundle data) {
        super(data, 29);
    }

    private JSONArray fetchVehicles() {
        JSONArray vehicleList = null;
        String allVehiclesPath = AppReve.getInstance2().getApplicationContext().getString(R.string.URL_ALLVEHICLEINFO);

        try {
            String allVehiclesUrl = store.getBaseUrl() + allVehiclesPath;
            JSONObject json = this.fetchJson(allVehiclesUrl);
            if (json == null) {
                Logger.logWarning(TAG + " TaskUpdateAllVehicles", "null json object returned for TaskUpdateAllVehicles");
                return null;
            }
            vehicleList = json.optJSONArray("VEHICLES");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TaskUpdateAllVehicles", e.getMessage());
        }

        return vehicleList;
    }

    private void processVehicles(JSONArray vehicleList) {
        for(int i = 0; i < vehicleList.length(); i++) {
            try {
                // getJSONObject throws JSONException for a non-object slot, and the catch logs it
                // before the next index. Other exception types are not caught here and leave the
                // method.
                JSONObject vehicleObj = vehicleList.getJSONObject(i);
                if (vehicleObj != null) {
                    Integer id = vehicleObj.optInt("VEHICLE_ID", -1);
                    if (vehicleObj.has("INSPECTION_TEMPLATES")) {
                        Vehicle vehicle = new Vehicle(database);
                        // An existing local vehicle is deleted, with false as the second argument,
                        // before the fresh copy is built; the prune step below passes true
                        // instead.
                        if (vehicle.loadById(id))
                            DeltaHelper.deleteVehicle(id, false);

                        vehicle = new Vehicle(database, vehicleObj);
                        if (!vehicle.store()) {
                            Logger.logWarning(TAG + " TaskUpdateVehicles", "unable to store vehicle with vehicle id: " + id);
                        } else {
                            // Only a successful store adds the id, so an entry that lacks
                            // INSPECTION_TEMPLATES or fails to store is not kept. If such a
                            // vehicle still exists locally, the prune step deletes it.
                            vehicles.add(id);
                        }
                    } else {
                        Logger.logWarning(TAG + " TaskUpdateVehicles", "null json object returned by TaskUpdateVehicles");
                    }
                }
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG + " processVehicles", e.getMessage());
            }
        }

        // With local vehicles 10, 11 and 12 and only 10 and 12 stored this run, 11 is left in the
        // map and deleted. An empty local table skips pruning.
        HashMap<Integer, Vehicle> all = Vehicle.getAll(database);
        if (all != null && !all.isEmpty()) {
            for(Integer id : this.vehicles) {
                all.remove(id);
            }

            for(Map.Entry<Integer, Vehicle> entry : all.entrySet())
                DeltaHelper.deleteVehicle(entry.getKey(), true);
        }
    }

    @Override
    public void runNetworkTask() {
        EventBus.getDefault().post(new VehicleStatusEvent("VEHICLES_UPDATE_PROGRESS", "Loading Vehicles from portal."));

        JSONArray allVehicles = this.fetchVehicles();
        // Stays empty on success; it is the message sent with the queue id below.
        String errMessage = "";
        if (allVehicles != null) {
            this.processVehicles(allVehicles);
            // remove completed updates
            app.cache.delta.DeltaHelper.deleteSuccessfulDeltas(0);

            // Counts every entry received, including ones skipped or not stored.
            DbVersion vehicleVersion = new DbVersion(database, "VEHICLES", DateUtils.now(), allVehicles.length());
            if (!vehicleVersion.storeRow())
                Logger.logFatal(TAG + " TaskUpdateAllVehicles", "Unable to update version");

            EventBus.getDefault().post(new VehicleStatusEvent("VEHICLES_UPDATE_COMPLETE", "Loading Vehicles is complete."));
        } else {
            EventBus.getDefault().post(new VehicleStatusEvent("VEHICLES_UPDATE_ERROR", "Loading Vehicles is complete."));
            errMessage = "Unable to retrieve vehicles json";
        }

        // Notify the portal this command has been processed.
        if (queueId != null && queueId > 0)
            CommandScheduler.failCommand(queueId, 2, errMessage);
    }

    public class VehicleStatusEvent {
        private final String status;

        VehicleStatusEvent(String status, String msg) {
            this.status = status;
        }
        public String getStatus() {
            return status;
        }
    }
}
