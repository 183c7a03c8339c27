/*
 * Uploads one locally stored inspection to the portal, then its signature, then queues user image
 * uploads and follow-up tasks. runNetworkTask reads the base and inspection URLs, then
 * loadAndUpload loads the inspection by the bundle's "_id" and calls uploadInspection.
 * uploadInspection builds the JSON body from the inspection, vehicle, OBD record and items, posts
 * it, and moves the inspection state from submitted to uploaded to complete, or back to in
 * progress on failure. The fields uploadResponse, resultItem, inspection and vehicle carry results
 * from that chain to runNetworkTask and scheduleFollowUpTasks, so those steps depend on a prior
 * successful upload. Progress, result and failure are announced as EventBus events.
 */
package com.mivolix.android.transitcheck.tasks;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.activities.history.HistoryManagerOptions;
import com.mivolix.android.transitcheck.activities.history.ReportHistoryHelper;
import com.mivolix.android.transitcheck.activities.history.ReportHistoryManager;
import com.mivolix.android.transitcheck.inspection.Inspection;
import com.mivolix.android.transitcheck.inspection.ImageRow;
import com.mivolix.android.transitcheck.inspection.InspectionItem;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.inspection.VehicleModule;
import com.mivolix.android.transitcheck.services.TaskFactory;

import app.database.ObdRecord;
import app.scheduler.TaskScheduler;
import app.task.NetworkTask;
import app.task.Task;
import app.util.DeviceInfo2;
import app.util.DeviceInfo;
import app.util.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class InspectionUploadTask extends NetworkTask {
    private static final String TAG = InspectionUploadTask.class.getSimpleName();

    /**
     * Local row id from the bundle's "_id" (default -1); it stays null only when the bundle is
     * null, and runNetworkTask then does nothing.
     */
    private Long inspectionId = null;
    /**
     * From the bundle's "OFFLINE" flag; sent as OFFLINE_FLG 1 or 0. QueueInspectionsTask sets it
     * to true for batch uploads.
     */
    private Boolean offline = null;

    /**
     * Portal reply set by uploadInspection; runNetworkTask uses it to choose between a result
     * event and a SendFailedEvent.
     */
    private JSONObject uploadResponse = null;
    /**
     * First element of the reply's RESULTS array, which supplies INSPECTION_ID and
     * INSPECTION_RESULT_CODE.
     */
    private JSONObject resultItem = null;
    private Inspection inspection = null;
    private Vehicle vehicle = null;

    /**
     * Both URLs are filled at the start of runNetworkTask; the upload methods append their paths
     * to baseUrl.
     */
    private String baseUrl = null;
    private String inspectionUrl = null;

    private final Context context;

    public InspectionUploadTask(Bundle bundle) {
        super(bundle, 11);
        this.context = AppReve.getInstance().getApplicationContext();
        if (bundle != null) {
            inspectionId = bundle.getLong("_id", -1);
            offline = bundle.getBoolean("OFFLINE", false);
        }
    }

    /**
     * Acts only on an in-progress inspection. It returns true only when the portal returns a
     * positive INSPECTION_ID and the signature upload succeeds. Every failure after the first
     * state change puts the state back to STATE_IN_PROGRESS.
     */
    private Boolean uploadInspection() {
        Boolean result = false;
        Logger.logDebug("TaskGetReport", "Uploading inspection");
        if (inspection.getState().intValue() == Inspection.STATE_IN_PROGRESS.intValue()) {
            // Marked submitted before anything is sent; each failure branch below resets the
            // state.
            inspection.setState(Inspection.STATE_SUBMITTED);

            vehicle = new Vehicle(database);
            ObdRecord obdInsp = new ObdRecord(database);
            InspectionItem inspItem = null;

            // If InspectionItem cannot be created, inspItem stays null, and control later reaches
            // the "Invalid inspection item" branch without posting anything.
            try {
                inspItem = new InspectionItem(database);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(TAG, ex.getMessage());
            }

            if (inspection != null) {
                JSONObject jobjct = new JSONObject();
                JSONArray jitems = new JSONArray();

                String beginTS = formatTimestamp(inspection.getStartTimestamp());
                String endTS = formatTimestamp(inspection.getEndTimestamp());
                String gpsTs = "-1";
                // GPS and tablet timestamps are sent as the raw number in text when positive, and
                // as "-1" otherwise.
                if (inspection.getGpsTimestamp() > 0) { gpsTs = inspection.getGpsTimestamp() + ""; }
                String tabletTs = "-1";
                if (inspection.getTabletTimestamp() > 0) { tabletTs = inspection.getTabletTimestamp() + ""; }

                String deviceAndroidId = DeviceInfo.getAndroidId();
                String deviceSerialNum = DeviceInfo.getSerialNumber();
                String deviceSoftwareVersion = DeviceInfo.getAppVersion();
                // Stays "UNKNOWN" unless the vehicle loads, its OBD record loads, and at least one
                // module MAC address comes back.
                String devicePortId = "UNKNOWN";

                boolean foundVehicle = vehicle.loadById(inspection.getVehicleId());

                boolean obdFound = false;

                try {
                    if (foundVehicle == false) {
                        Logger.logWarning(TAG + " TaskSendInspection", "Unable to load vehicle with id: " + inspection.getVehicleId());
                    } else {
                        // The OBD record is looked up by the inspection's row id, not by the
                        // vehicle id.
                        Long obdId = inspection.getRowId();
                        obdFound = ObdRecord.hasObd(database, obdId);
                        // hasObd alone is not enough; if the row fails to load, obdFound is
                        // cleared and the payload falls back to the inspection's own fuel and
                        // odometer values.
                        if (obdFound && !obdInsp.loadRow(obdId)) {
                            obdFound = false;
                            Logger.logWarning(TAG +" TaskSendInspection", "Unable to load obd with id: " + inspection.getVehicleId());
                        }

                        if (obdFound && vehicle.getVehicleId() > -1) {
                            String[] dIds = VehicleModule.getMacAddresses(database, vehicle.getVehicleId(), 1);
                            if (dIds != null) {
                                // Only the first MAC address returned is reported.
                                devicePortId = dIds[0];
                            }
                        }
                    }

                    // START POPULATING THE JSON OBJECT TO SEND TO PORTAL
                    jobjct.put("DEVICE_ANDROID_ID", deviceAndroidId);
                    jobjct.put("DEVICE_SERIAL_NO", deviceSerialNum);
                    jobjct.put("DEVICE_SOFTWARE_VERSION",deviceSoftwareVersion);
                    jobjct.put("OFFLINE_FLG", offline ? 1 : 0);

                    jobjct.put("STAFF_ID", inspection.getUserId());
                    jobjct.put("VEHICLE_ID", inspection.getVehicleId().toString());
                    jobjct.put("INSPECTION_TYPE_CODE", inspection.getInspectionType().toString());
                    jobjct.put("INSPECTION_TEMPLATE_ID", inspection.getTemplateId().toString());
                    jobjct.put("INSPECTION_TEMPLATE_VER_NUM", inspection.getTemplateVersion());
                    jobjct.put("INSPECTION_BEGIN_TS", beginTS);
                    jobjct.put("INSPECTION_END_TS", endTS);
                    jobjct.put("USER_ACKNOWLEDGEMENT_FLG", "1");
                    jobjct.put("MODULE_MAC_ADDRESS", devicePortId);
                    jobjct.put("POSTREPAIR", inspection.getShowRepairItemsOnly());

                    jobjct.put("GPS_TS", gpsTs);
                    jobjct.put("TABLET_TS", tabletTs);

                    if (inspItem != null) {
                        JSONObject iItem = inspItem.getFirstItem(inspection.getRowId());

                        // Cursor-style iteration: getFirstItem and getNext position inspItem, and
                        // their return value is only tested for null. The array receives
                        // inspItem.createJson() for the current row until getNext returns null.
                        while (iItem != null) {
                            jitems.put(inspItem.createJson());
                            iItem = inspItem.getNext(inspection.getRowId());
                        }

                        jobjct.put("INSPECTION_ITEMS", jitems);

                        // Loaded OBD values take priority, and MODULE_FIRMWARE_VERSION is sent
                        // only in this case. Otherwise the inspection's own fuel percent and
                        // odometer are used, with an empty OBD object.
                        if (obdFound) {
                            jobjct.put("INSPECTION_FUEL_LEVEL", obdInsp.getFuelLevel().toString());
                            jobjct.put("INSPECTION_ODO", obdInsp.getOdometerMiles().toString());
                            jobjct.put("INSPECTION_OBD_DATA", obdInsp.toJson());
                            jobjct.put("MODULE_FIRMWARE_VERSION",obdInsp.getFirmware());
                        }
                        else{
                            jobjct.put("INSPECTION_FUEL_LEVEL", inspection.getFuelPercent().toString());
                            jobjct.put("INSPECTION_ODO", inspection.getOdometer().toString());
                            jobjct.put("INSPECTION_OBD_DATA", new JSONObject());
                        }

                        String url = baseUrl + inspectionUrl;
                        // postJson's reply drives the state: null, no RESULTS, an empty first
                        // object, or a non-positive id each reset the state to in progress.
                        uploadResponse = postJson(url, jobjct.toString());
                        if (uploadResponse != null) {
                            JSONArray results = uploadResponse.optJSONArray("RESULTS");
                            if (results != null && results.length() > 0) {
                                resultItem = results.optJSONObject(0);
                                if (resultItem != null) {
                                    // A missing INSPECTION_ID yields -1, which fails the positive
                                    // check and sends the inspection back to in progress.
                                    Integer resultPortalId = resultItem.optInt("INSPECTION_ID", -1);
                                    if (resultPortalId > 0) {
                                        inspection.setPortalId(resultPortalId.longValue());
                                        inspection.setState(Inspection.STATE_UPLOADED);

                                        Long iRowId = inspection.getRowId();

                                        // Stored image rows are re-pointed from the local row id
                                        // to the portal id before the signature is sent.
                                        ImageRow.updateInspectionForImage(database, (long) resultPortalId.intValue(), iRowId);

                                        // UPLOAD THE SIGNATURE BASED UPON THE INSPECTOIN ROW ID
                                        Boolean sigResult = uploadSignature(iRowId, resultPortalId);
                                        // Only a successful signature upload sets STATE_COMPLETE
                                        // and queues user images. On failure the state stays
                                        // STATE_UPLOADED and the method returns false, so
                                        // runNetworkTask treats the whole send as failed.
                                        if (sigResult) {
                                            inspection.setState(Inspection.STATE_COMPLETE);
                                            uploadUserImages(iRowId, resultPortalId);


                                            result = true;
                                        } else {
                                            Logger.logWarning(TAG, "Unable to upload signature to portal with portal id: " + resultPortalId);
                                        }
                                    } else {
                                        inspection.setState(Inspection.STATE_IN_PROGRESS);
                                        Logger.logWarning(TAG, "Received invalid portal id for the inspection: " + inspectionId);
                                    }
                                } else {
                                    inspection.setState(Inspection.STATE_IN_PROGRESS);
                                    Logger.logWarning(TAG, "Empty object returned from portal for the inspection with local id: " + inspectionId);
                                }
                            } else {
                                inspection.setState(Inspection.STATE_IN_PROGRESS);
                                Logger.logWarning(TAG, "Did not get valid results response after sending inspection to portal: " + uploadResponse);
                            }
                        } else {
                            inspection.setState(Inspection.STATE_IN_PROGRESS);
                            Logger.logWarning(TAG, "Sending inspection to portal failed. Got null response from the web service. ");
                        }
                    } else {
                        inspection.setState(Inspection.STATE_IN_PROGRESS);
                        Logger.logWarning(TAG, "Invalid inspection item being retrieved to send an inspection with id: " + inspectionId);
                    }
                } catch (Exception ex) {
                    inspection.setState(Inspection.STATE_IN_PROGRESS);
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    Logger.logFatal(TAG, ex.getMessage());
                }
            }
        }

        return result;
    }

    /**
     * Formats epoch milliseconds as a 14-digit yyyyMMddHHmmss string in the device's default time
     * zone. The fixed US locale keeps the digits ASCII whatever the device language.
     */
    public static String formatTimestamp(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        Calendar mCal = Calendar.getInstance();
        mCal.setTimeInMillis(timestamp);
        return sdf.format(mCal.getTime());
    }

    /**
     * Marker events for EventBus subscribers; the constructor arguments are not stored, so
     * subscribers can tell these apart only by type.
     */
    class ProgressEvent {
        ProgressEvent(String message) {
        }
    }

    class ResultEvent {
        ResultEvent(Integer id, Integer resultCode, String message) {
        }
    }

    class SendFailedEvent {
        SendFailedEvent(String message) {
        }
    }

    /**
     * Depends on a successful upload having set inspection, its portal id, and vehicle. It syncs
     * report history, schedules task 10 after a delay of 5 and task 12 after a delay of 10,
     * schedules task 28 under the condition below, and always schedules the single-vehicle update
     * task 16 at the end.
     */
    private void scheduleFollowUpTasks() {
        syncReportHistory();

        Bundle bund2 = new Bundle();
        // inspectionId here is the local row id, not the portal id.
        bund2.putLong("ID", inspectionId);

        TaskScheduler appSession = AppReve.getInstance().getAppSession();
        Task obd = TaskFactory.createTask(10, bund2);
        appSession.scheduleDelayed(obd, 5, TaskScheduler.ScheduleMode.TRANSIT_CHECK);

        Bundle bund3 = new Bundle();
        bund3.putLong("INSPECTION_ID", inspection.getRowId());
        bund3.putLong("PORTAL_ID", inspection.getPortalId());
        appSession.scheduleDelayed(TaskFactory.createTask(12, bund3), 10, TaskScheduler.ScheduleMode.TRANSIT_CHECK);

        // IF INSPECTION RESULT ISN'T PASSING, OR ON REPAIR MODE
        int onRepairMode = inspection.getShowRepairItemsOnly();

        com.mivolix.android.transitcheck.inspection.InspectionHistoryReport invHistReport = com.mivolix.android.transitcheck.inspection.InspectionHistoryReport.
                getReportByPortalId(database, inspection.getPortalId().intValue());

        // Task 28 runs when a locally stored history report exists with a result other than
        // "PASS", or when repair-only mode equals 1; with no report and no repair mode it is
        // skipped.
        if ((((invHistReport != null) && (!invHistReport.getResult().equals("PASS"))) ||
                (onRepairMode == 1))) {

            Bundle bund4 = new Bundle();
            bund4.putString("VEHICLE_ID", inspection.getVehicleId().toString());
            appSession.scheduleImmediate(TaskFactory.createTask(28, bund4), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
        }

        Bundle bundleTaskVehUpd = new Bundle();
        HashMap<String, String> paramsVehUpd = new HashMap<String, String>();
        paramsVehUpd.put("VEHICLE_ID", inspection.getVehicleId().toString());
        bundleTaskVehUpd.putSerializable("MAP", paramsVehUpd);
        bundleTaskVehUpd.putSerializable("TYPE", VehicleUpdateTask.UpdateType.REGULAR_SINGLE);

        appSession.scheduleImmediate(TaskFactory.createTask(16, bundleTaskVehUpd), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
    }

    private void syncReportHistory() {
        Logger.logDebug("TaskGetReport", "Processing report history from send insepction task");
        // The report path is updated before the lookup, so that step runs even when no history
        // report is found.
        ReportHistoryHelper.updateReportPath(vehicle, inspectionId.intValue(), inspection.getPortalId().intValue());
        try {
            com.mivolix.android.transitcheck.inspection.InspectionHistoryReport invHistReport = com.mivolix.android.transitcheck.inspection.InspectionHistoryReport.
                    getReportByPortalId(database, inspection.getPortalId().intValue());

            // Individual sync runs only when the report for this portal id exists locally. A
            // ReportHistoryException is recorded and not rethrown, so follow-up scheduling
            // continues.
            if (invHistReport != null) {
                HistoryManagerOptions histOpts = new HistoryManagerOptions(ReportHistoryManager.SyncMode.SYNC_INDIVIDUAL);
                histOpts.setupSyncIndividual(vehicle, invHistReport);

                ReportHistoryManager manager = new ReportHistoryManager(histOpts);
                manager.start2();
            }
        } catch (ReportHistoryManager.ReportHistoryException rhe) {
            FirebaseCrashlytics.getInstance().recordException(rhe);
            Logger.logFatal(TAG, rhe.getMessage());
        }
    }

    /**
     * Assigns the inspection field that the later steps read. It returns false without uploading
     * when the row cannot be loaded or its state is not in progress.
     */
    private boolean loadAndUpload(Long id) {
        boolean result = false;
        inspection = new Inspection(database);
        if (inspection.loadInsp(id) == false) {
            Logger.logFatal(TAG + " taskSendInspection ", "Unable to load inspection with id: " + inspectionId);
        } else {
            if (inspection.getState().intValue() == Inspection.STATE_IN_PROGRESS.intValue()) {
                result = uploadInspection();
            } else {
                Logger.logInfo(TAG, "Unable to upload inspection because it's state is not complete.");
            }
        }

        return result;
    }

    /**
     * Returns false at once when the connection type is 0. Otherwise it reloads the inspection to
     * find its folder, named by row id, under the app's external files directory.
     */
    private Boolean uploadSignature(Long inspectionId, Integer portalInspectionId) {
        Boolean result = false;

        if (DeviceInfo2.getConnectionType().intValue() == 0) {
            return false;
        }

        Inspection inspection = new Inspection(database);
        inspection.loadInsp(inspectionId);

        // LOCATE THE INSPECTION'S FOLDER IN APP-SPECIFIC STORAGE
        File mediaFile = new File(context.getExternalFilesDir(null), inspection.getRowId().toString());
        File sigFile = new File(mediaFile, "signature.png");
        boolean sigExists = sigFile.exists();

        // A missing signature.png makes the method return false, which keeps the inspection at
        // STATE_UPLOADED.
        if (sigExists) {
            try {
                String sigUrl = context.getString(R.string.URL_POSTSIGN);
                // The URL_SUB1 placeholder in the signature URL is replaced with the portal
                // inspection id.
                sigUrl = sigUrl.replace(context.getString(R.string.URL_SUB1), portalInspectionId.toString());

                String path = baseUrl + sigUrl;
                JSONObject response = postFileForJson(path, sigFile.getAbsolutePath());
                if (response != null) {
                    JSONArray results = response.optJSONArray("RESULTS");

                    if (results != null) {
                        JSONObject obj = results.optJSONObject(0);
                        int sigId = obj.optInt("SIGNATURE_ID", -1);
                        // Success requires a positive SIGNATURE_ID in the first RESULTS entry; the
                        // local file is then deleted so it is not sent again.
                        if (sigId > 0) {
                            sigFile.delete();
                            result = true;
                        }
                    }
                } else {
                    Logger.logWarning(TAG, "uploadSignature returned null object");
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(TAG, ex.getMessage());
            }
        }

        return result;
    }

    /**
     * Sends nothing itself: it schedules a separate task 13 for each user image that exists, with
     * DELETE set so the uploading task removes the file.
     */
    private void uploadUserImages(Long inspectionId, Integer portalInspectionId) {
        try {
            if (DeviceInfo2.getConnectionType().intValue() == 0) {
                return;
            }

            Inspection inspectObj = new Inspection(database);
            if (inspectObj.loadInsp(inspectionId) == false) {
                Logger.logFatal(TAG + " taskSendInspection ", "Unable to load inspection with id: " + inspectionId);
            }

            boolean userImgExists = false;

            // LOCATE THE INSPECTION'S FOLDER IN APP-SPECIFIC STORAGE
            File mediaFile = new File(context.getExternalFilesDir(null), inspectObj.getRowId().toString());

            // The loop runs for i = 1 and 2, so only user1.png and user2.png are checked.
            for (int i=1; i<3; i++) {
                File userFile = new File(mediaFile, "user"+i+".png");
                userImgExists = userFile.exists();

                if (userImgExists) {
                    String userImgUrl = context.getString(R.string.URL_POSTUSERIMG);
                    userImgUrl = userImgUrl.replace(context.getString(R.string.URL_SUB1), portalInspectionId.toString());

                    // INITIALIZE THE TASK TO UPLOAD FILE
                    Bundle uploadFileBundle = new Bundle();
                    uploadFileBundle.putString("PATH", userFile.getAbsolutePath());
                    // store.getBaseUrl() is the same source that runNetworkTask copies into
                    // baseUrl.
                    String remotePath = store.getBaseUrl() + userImgUrl;
                    uploadFileBundle.putString("URL", remotePath);
                    uploadFileBundle.putBoolean("DELETE", true);
                    AppReve.getInstance().getAppSession().scheduleImmediate(TaskFactory.createTask(13, uploadFileBundle), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
                }
            }
        } catch(Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @Override
    public void runNetworkTask() {
        baseUrl = store.getBaseUrl();
        inspectionUrl = context.getString(R.string.URL_POSTINSP);

        // Nothing happens when the connection type is 0 or when no id came from the bundle.
        if ((DeviceInfo2.getConnectionType().intValue() != 0) && inspectionId != null) {
            EventBus.getDefault().post(new ProgressEvent("Sending Results..."));

            if (loadAndUpload(inspectionId)) {
                if ((uploadResponse != null) && (resultItem != null)) {
                    Integer result = resultItem.optInt("INSPECTION_RESULT_CODE", -1);
                    Integer resultId = resultItem.optInt("INSPECTION_ID", -1);

                    String resultMsg = "";
                    // Code 1 maps to pass and 2 to pass with warnings. Any other value, including
                    // -1 when INSPECTION_RESULT_CODE is missing, gets the failed "do not drive"
                    // message.
                    switch (result) {
                        case 1:
                            resultMsg = resultMsg + "This test passed and was sent to the server.\n\nDrive Safely!";
                            break;
                        case 2:
                            resultMsg = resultMsg + "This test had warnings. It passed and was sent to the server. Items marked will be queued for repairs.\n\nDrive Safely!";
                            break;
                        default:
                            resultMsg = resultMsg + "This test failed. It was sent to the server. Items marked will be queued for repairs.\n\nDO NOT DRIVE THIS VEHICLE!";
                            break;
                    }

                    // SCHEDULE FOLLOW-UP TASKS
                    if (result > 0) {
                        scheduleFollowUpTasks();
                    }

                    EventBus.getDefault().post(new ResultEvent(resultId, result, resultMsg));
                    Logger.logDebug(TAG, "Inspection sent to portal " + inspectionId.toString());
                }
            } else {
                Logger.logWarning(TAG, "Unable to send inspection to portal " + inspectionId.toString());

                // A SendFailedEvent carries the portal's raw reply, so it is posted only when a
                // reply arrived; a null response or an earlier load failure posts nothing.
                if (uploadResponse != null) {
                    EventBus.getDefault().post(new SendFailedEvent(uploadResponse.toString()));
                }
            }
        }
    }

    public long getInspectionId() {
        return inspectionId;
    }
}
