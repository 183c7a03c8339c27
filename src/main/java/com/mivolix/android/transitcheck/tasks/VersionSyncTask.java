/*
 * Compares the record versions the web service reports for inspection types, staff, vehicles,
 * inspection templates and form templates with the copies stored on the device, and queues
 * refreshes for whatever differs. runNetworkTask fetches one JSON object and checks each category
 * in turn. Inspection type mismatches schedule an immediate sync task. Staff, vehicle, template
 * and form mismatches are recorded through DeltaHelper.recordFailedDelta with a category number,
 * and local forms absent from the server list are deleted. Whether or not the fetch succeeded, the
 * run time is stored as a TimeProcessed row of type 7 and a task of type 23 is scheduled.
 */
package com.mivolix.android.transitcheck.tasks;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.InspectionTypeDao;
import com.mivolix.android.transitcheck.inspection.TemplateStore;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.services.TaskFactory;
import com.mivolix.core.db.room.TimeProcessed;

import app.core.TransitCheckApplication;
import app.database.Staff;
import app.cache.delta.DeltaHelper;
import app.scheduler.TaskScheduler;
import app.task.NetworkTask;
import app.task.Task;
import app.util.Logger;

import app.forms.actions.FormActions;
import app.data.forms.FormTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionSyncTask extends NetworkTask
{
    private static final String TAG = VersionSyncTask.class.getSimpleName();

	public VersionSyncTask(Bundle bundle)
	{
        super(bundle, 37);
	}

    /**
     * Fetches the version numbers of the records stored on the device from the web service.
     *
     * @return - Complete JSON response or null if the request failed.
     */
    private JSONObject fetchVersionNumbers()
    {
        Context context = AppReve.getInstance2().getApplicationContext();
        String sUrl = this.store.getBaseUrl() + context.getString(R.string.URL_GETVERSION_NUMBER);

        try {
            // Exceptions are logged and turned into null, the same value runNetworkTask treats as
            // having no data.
            return this.fetchJson(sUrl);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " loadVersionNumbers", e.getMessage());

            return null;
        }
    }

    /**
     * Schedules a sync of the inspection types.
     */
    private void requestSync() {
        Bundle bundle = new Bundle();
        ArrayList<String> urlList = new ArrayList<>();
        // The sync is limited to this one table name, which task type 38 receives through the
        // URL_LIST entry of the bundle.
        urlList.add("mde_inspection_types");
        bundle.putStringArrayList("URL_LIST", urlList);
        Task task = TaskFactory.createTask(38, bundle);

        // Each call schedules a new task, so a run with several mismatching types schedules
        // several sync tasks.
        AppReve.getInstance2().getAppSession()
                .scheduleImmediate(task, TaskScheduler.ScheduleMode.TRANSIT_CHECK);
    }

    /**
     * Compares the version numbers returned by the web service for the inspection types,
     * staff, vehicles, templates and forms with the locally stored records and schedules
     * updates for outdated ones. Forms that no longer exist on the server are deleted.
     * Afterwards the run is recorded and a cache update is scheduled.
     */
    @Override
    public void runNetworkTask()
    {
        JSONObject root = this.fetchVersionNumbers();

		// A null root skips every comparison but still falls through to recording the run and
		// scheduling the cache update at the end.
		if (root != null) {
            //get local references to store data
            SQLiteDatabase db = AppReve.getInstance2().getBackupDatabase();
            JSONArray staffVersions = root.optJSONArray("STAFF");
            JSONArray vehicleVersions = root.optJSONArray("VEHICLES");
            JSONArray templateVersions = root.optJSONArray("INSPECTION_TEMPLATES");
            JSONArray formVersions = root.optJSONArray("FORM_TEMPLATES");

            JSONArray typeVersions = root.optJSONArray("INSPECTION_TYPE_CODES");

            if (typeVersions != null) {
                // A local row count different from the server's entry count schedules a sync even
                // when every listed version matches, for example 5 local rows against 4 server
                // entries.
                if (InspectionTypeDao.getRowCount() != typeVersions.length()) {
                    requestSync();
                }

                HashMap<Integer, InspectionTypeDao> MdeMap = InspectionTypeDao.getAll(db);
                // When getAll returns null the per-type comparison is skipped, though the count
                // check above has already run.
                if (MdeMap != null) {
                    for(int i = 0; i < typeVersions.length(); ++i) {
                        try {
                            JSONObject object = typeVersions.getJSONObject(i);
                            int id = object.optInt("INSPECTION_TYPE_CODE", -1);
                            int version = object.optInt("RECORD_VERSION_NUM", -1);
                            // -1 is the default for a missing field, so entries lacking an id or a
                            // version are logged and ignored.
                            if (id > -1 && version > -1) {
                                InspectionTypeDao type = MdeMap.get(id);
                                // A type missing locally or stored with another version number
                                // schedules the sync.
                                if (type == null || type.getTypeVersion().intValue() != version) {
                                    requestSync();
                                } else {
                                    Logger.logDebug(TAG, "Valid inspection type: " + id);
                                }
                            } else {
                                Log.i(TAG, "Invalid inspection type");
                            }
                        } catch (JSONException e) {
                            Log.i(TAG, Objects.requireNonNull(e.getMessage()));
                        }
                    }
                }
            }

            if (staffVersions != null) {
                HashMap<Integer, Staff> staffMap = Staff.getAllMap(db);

                if (staffMap != null) {
                    for (int i = 0; i < staffVersions.length(); i++) {
                        try {
                            JSONObject object = staffVersions.getJSONObject(i);
                            int id      = object.optInt("STAFF_ID", -1);
                            int version = object.optInt("RECORD_VERSION_NUM", -1);

                            if ((id > -1) && (version > -1)) {
                                Staff staff = staffMap.get(id);

                                if ((staff == null) || (staff.getVersionNum() != version)) {
                                    // Staff mismatches are recorded with category 1; vehicles,
                                    // inspection templates and forms below use 0, 2 and 4.
                                    DeltaHelper.recordFailedDelta(id, -1, 1, false);
                                    Logger.logDebug(TAG + " TVV", "Invalid staff version: " + id);
                                } else {
                                    Logger.logDebug(TAG, "Valid staff: " + id);
                                }
                            } else {
                                Log.i(TAG, "Invalid staff");
                            }
                        } catch (JSONException e) {
                            Log.i(TAG, Objects.requireNonNull(e.getMessage()));
                        }
                    }
                }
            }

            if (vehicleVersions != null) {
                // Vehicles and templates are read through the inherited database field, while
                // inspection types and staff use the backup database and forms the readable
                // database.
                HashMap<Integer, Vehicle> vehicleMap = Vehicle.getAll(this.database);
                if (vehicleMap != null) {
                    for (int i = 0; i < vehicleVersions.length(); i++) {
                        try {
                            JSONObject object = vehicleVersions.getJSONObject(i);
                            int id = object.optInt("VEHICLE_ID", -1);
                            int version = object.optInt("RECORD_VERSION_NUM", -1);

                            if ((id > -1) && (version > -1)) {
                                Vehicle vehicle = vehicleMap.get(id);

                                // A vehicle absent locally or stored with another version is
                                // recorded as a failed delta, and the same pattern follows for
                                // templates and forms.
                                if ((vehicle == null) || (vehicle.getRecordVersionNum() != version)) {
                                    DeltaHelper.recordFailedDelta(id, -1, 0, false);
                                    Logger.logDebug(TAG + " TVV", "Invalid vehicle version: " + id);
                                } else {
                                    Logger.logDebug(TAG, "Valid vehicle: " + id);
                                }
                            } else {
                                Log.i(TAG, "Invalid vehicles");
                            }
                        } catch (JSONException e) {
                            Log.i(TAG, Objects.requireNonNull(e.getMessage()));
                        }
                    }
                }
            }

            if (templateVersions != null) {
                HashMap<Integer, TemplateStore> templateMap = TemplateStore.getAllHash(this.database);
                if (templateMap != null) {
                    for (int i = 0; i < templateVersions.length(); i++) {
                        try {
                            JSONObject object = templateVersions.getJSONObject(i);
                            int id      = object.optInt("INSPECTION_TEMPLATE_ID", -1);
                            int version = object.optInt("RECORD_VERSION_NUM", -1);
                            if ((id > -1) && (version > -1)) {
                                TemplateStore template = templateMap.get(id);

                                if ((template == null) || (template.getVersion() != version)) {
                                    DeltaHelper.recordFailedDelta(id, -1, 2, false);
                                    Logger.logDebug(TAG + " TVV", "Invalid template version: " + id);
                                } else {
                                    Logger.logDebug(TAG, "Valid template: " + id);
                                }
                            } else {
                                Log.i(TAG, "Invalid templates");
                            }

                        } catch (JSONException ex) {
                            Log.i(TAG, Objects.requireNonNull(ex.getMessage()));
                        }
                    }
                }
            }

            if (formVersions != null) {
                HashMap<Integer, FormTemplate> formMap = FormTemplate.getAllFormTemplatesMap(AppReve.getInstance2().getReadableDatabase());
                // Collects every valid server form id, so the entries left in formMap after
                // removal are the local forms the server no longer lists.
                ArrayList<Integer> formsIds = new ArrayList<>();

                // An empty server list with local forms present deletes all forms at once; an
                // empty server list with no local forms falls to the else branch, whose loops then
                // do nothing.
                if ((formMap.size() > 0) && (formVersions.length() == 0))
                {
                    //Delete all locally stored forms as none exist on the server
                    FormActions.deleteAllForms();
                }
                else
                {
                    //Add new forms and delete removed forms
                    for (int i = 0; i < formVersions.length(); i++) {
                        try {
                            JSONObject object = formVersions.getJSONObject(i);
                            int id = object.optInt("FORM_TEMPLATE_ID", -1);
                            int version = object.optInt("RECORD_VERSION_NUM", -1);
                            // An entry missing its id or version is not added to formsIds, so a
                            // local form whose server entry lacks RECORD_VERSION_NUM is deleted as
                            // if the server no longer had it.
                            if ((id > -1) && (version > -1)) {
                                // The id is added before the version check, so matching and
                                // mismatching forms are both kept from deletion.
                                formsIds.add(id);
                                FormTemplate template = formMap.get(id);

                                if ((template == null) || (template.getRecordVersionNum() != version)) {
                                    DeltaHelper.recordFailedDelta(id, -1, 4, false);
                                    Logger.logDebug(TAG + " TVV", "Invalid form version: " + id);
                                } else {
                                    Logger.logDebug(TAG, "Valid form: " + id);
                                }
                            } else {
                                Log.i(TAG, "Invalid templates");
                            }
                        } catch (JSONException e) {
                            Log.i(TAG, Objects.requireNonNull(e.getMessage()));
                        }
                    }

                    // This removes entries from the map returned by getAllFormTemplatesMap; server
                    // ids with no local form are simply not found.
                    for (Integer formId : formsIds)
                    {
                        formMap.remove(formId);
                    }

                    // Local forms 1, 2 and 3 against server ids 2 and 5 leave only 1 here, so
                    // forms for 1 are deleted, while 5 has already been recorded as a failed
                    // delta.
                    if (formMap.size() > 0)
                    {
                        //Delete forms that weren't in formVersions
                        for (Map.Entry<Integer, FormTemplate> entry : formMap.entrySet())
                        {
                            FormActions.deleteFormsFor(entry.getKey());
                        }
                    }
                }
            }
        }

        // Runs whether or not the version fetch succeeded, so a failed fetch still records a run.
        TimeProcessed runAgain = new TimeProcessed();
        runAgain.setType(7);
        // The run is stamped with the device clock, and the cache update task of type 23 scheduled
        // after the insert also runs on every call, with an empty bundle.
        runAgain.setTime(System.currentTimeMillis());

        //Record when this task was run
        TransitCheckApplication.getInstance().getAppDatabase().timeProcessedDao().insert(runAgain);

        //Schedule a cache update
        AppReve.getInstance2().getAppSession().scheduleImmediate(TaskFactory.createTask(23, new Bundle()), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
    }
}
