/*
 * Downloads one vehicle's maintenance items from the server and rebuilds the local
 * VehicleMaintenanceItems rows from them as a NetworkTask. The constructor requires a vehicle id
 * in the bundle. runNetworkTask calls fetchMaintenanceItems, which requests the items for that id
 * and clears local rows when the reply holds all three item lists. It then stores each queued,
 * assigned and completed item through storeMaintenanceItem with a matching portal state. The
 * outcome is posted on the default EventBus as a SyncResult named _COMPLETE or _FAILED.
 */
package com.mivolix.android.transitcheck.tasks;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.VehicleMaintenanceItems;

import app.task.NetworkTask;
import app.util.DateUtils;
import app.util.Logger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class MaintenanceItemsSync extends NetworkTask {

    private static final String TAG = MaintenanceItemsSync.class.getSimpleName();

    // required params
    private String vehicleId;

    // access data
    private SQLiteDatabase database;

    // constructor
    public MaintenanceItemsSync(Bundle params) {
        // 28 is passed to NetworkTask as is; the bundle reaches super before the null check
        // because super must be the first statement.
        super(params, 28);

        // params provided?
        if (params == null) {
            // Unchecked, so a bad bundle fails at construction, before any network work.
            throw new InvalidBundleException("Bundle cannot be null and cannot be empty.");
        }

        // set required params
        vehicleId = params.getString("VEHICLE_ID", "");

        // establish db connection
        database = AppReve.getInstance().getDatabase();

        // verify required params
        if (vehicleId.isEmpty()) {
            // A missing VEHICLE_ID defaults to an empty string, so a missing id and an empty id
            // both fail here.
            throw new InvalidBundleException("Bundle must include vehicle id.");
        }
    }

    /**
     * Returns the queued array as the success signal. It is null when the request failed, the
     * reply had no QUEUED_ITEMS, or any exception was thrown while storing. Rows written before an
     * exception stay in the database.
     */
    private JSONArray fetchMaintenanceItems() {
        JSONArray queuedItemsArray = null;
        try {
            // create url from configuration values
            Context context = AppReve.getInstance().getApplicationContext();
            String thisEndPoint = context.getString(R.string.URL_VEHICLE_MAINTENANCE_ITEMS);
            // The vehicle id is appended straight after the endpoint path, with no separator added
            // here.
            String thisUrl = store.getBaseUrl() + thisEndPoint + vehicleId;

            // send
            JSONObject result = fetchJson(thisUrl);
            if (result != null) {
                JSONArray queuedItems = result.optJSONArray("QUEUED_ITEMS");
                JSONArray assignedItems = result.optJSONArray("ASSIGNED_ITEMS");
                JSONArray completedItems = result.optJSONArray("COMPLETED_ITEMS");

                // Local rows are wiped only when all three lists came back, so a partial reply
                // adds its rows on top of the existing ones instead of replacing them.
                if (queuedItems != null && assignedItems != null && completedItems != null) {
                    // Successful result - clear all local records from the db - we will store all new records using the server result
                    VehicleMaintenanceItems.clearAll(database);
                }

                if (queuedItems != null) {
                    // store the records we retrieved from the server
                    int thisVehicleId = result.optInt("VEHICLE_ID", -1);
                    for (int i = 0; i < queuedItems.length(); i++) {
                        JSONObject thisItem = queuedItems.getJSONObject(i);
                        // store a record for this item
                        storeMaintenanceItem(thisItem, thisVehicleId, VehicleMaintenanceItems.PORTAL_STATE_PENDING);
                    }

                } else {
                    Logger.logWarning(TAG, "Vehicle maintenance items are null");
                }

                if (assignedItems != null) {
                    // store the records we retrieved from the server
                    int thisVehicleId = result.optInt("VEHICLE_ID", -1);
                    for (int i = 0; i < assignedItems.length(); i++) {
                        JSONObject thisItemObject = assignedItems.getJSONObject(i);
                        // store a record for this item
                        storeMaintenanceItem(thisItemObject, thisVehicleId, VehicleMaintenanceItems.PORTAL_STATE_SENT);
                    }
                } else {
                    Logger.logWarning(TAG, "Vehicle assigned maintenance items are null");
                }

                if (completedItems != null) {
                    // store the records we retrieved from the server
                    int thisVehicleId = result.optInt("VEHICLE_ID", -1);
                    for (int i = 0; i < completedItems.length(); i++) {
                        JSONObject thisItemObject = completedItems.getJSONObject(i);
                        // store a record for this item
                        storeMaintenanceItem(thisItemObject, thisVehicleId, VehicleMaintenanceItems.PORTAL_STATE_DONE);
                    }
                } else {
                    Logger.logWarning(TAG, "Vehicle completed maintenance items are null");
                }

                // Success depends on QUEUED_ITEMS alone; missing assigned or completed lists are
                // only logged.
                queuedItemsArray = queuedItems;
            } else {
                Logger.logWarning(TAG, "Get all maintenance items returned null");
            }

        } catch (Exception e) {
            Logger.logFatal(TAG + " getMaintenanceItemsList()", e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return queuedItemsArray;
    }

    // store this object into our db
    private void storeMaintenanceItem(JSONObject thisItemObject, Integer thisVehicleId, Integer inspState) {
        // create instance
        VehicleMaintenanceItems vmi = new VehicleMaintenanceItems(database);

        // grab values from the json object
        vmi.setRequestId(thisItemObject.optInt("INSPECTION_MAINT_REQUEST_ID", -1));
        vmi.setVehicleId(thisVehicleId);
        // Missing fields fall back to -1 for numbers and "N/A" for text.
        vmi.setItemId(thisItemObject.optInt("ITEM_ID", -1));
        vmi.setItemName(thisItemObject.optString("ITEM_NAME", "N/A"));
        vmi.setItemObservedValue(thisItemObject.optString("ITEM_OBSERVED_VALUE", "N/A"));
        vmi.setItemTimestamp(thisItemObject.optString("ITEM_RECORDED_TIMESTAMP", "N/A"));
        vmi.setItemNotes(thisItemObject.optString("INSPECTOR_NOTES", "N/A"));
        vmi.setInspTemplateName(thisItemObject.optString("INSPECTION_TEMPLATE_NAME", "N/A"));
        vmi.setInspTemplateId(thisItemObject.optInt("INSPECTION_TEMPLATE_ID", -1));
        vmi.setInspId(thisItemObject.optInt("INSPECTION_ID", -1));
        vmi.setCriteriaOutcomeCode(thisItemObject.optInt("CRITERIA_OUTCOME_CODE", -1));
        vmi.setLocationName(thisItemObject.optString("LOCATION_NAME", "N/A"));
        vmi.setLocationId(thisItemObject.optInt("LOCATION_ID", -1));
        vmi.setCommentBy(thisItemObject.optString("COMMENT_BY", "N/A"));
        vmi.setCommentDate(thisItemObject.optString("COMMENT_DT", "N/A"));
        vmi.setCommentNote(thisItemObject.optString("COMMENT_NOTE", "N/A"));
        // A 14-digit local timestamp of when the row was written on the device, not a server
        // value.
        vmi.setLastUpdateTs(DateUtils.format(System.currentTimeMillis(), "yyyyMMddHHmmss"));
        vmi.setPortalState(inspState);
        vmi.setRepairInspectionId(thisItemObject.optInt("REPAIR_INSPECTION_ID", -1));
        vmi.setRepairInspectionDate(thisItemObject.optString("REPAIR_INSPECTION_DT", "N/A"));
        vmi.setRepairInspectionBy(thisItemObject.optString("REPAIR_INSPECTION_BY", "N/A"));
        vmi.setRepairInspectionComment(thisItemObject.optString("REPAIR_INSPECTION_COMMENT", "N/A"));

        // set urls for media objects
        JSONArray mediaArray = thisItemObject.optJSONArray("ITEM_MEDIA");
        // Media URLs are split by MIME type into two comma-joined lists, and entries of other
        // types, non-object entries and empty URLs are skipped. Example: jpeg u1, mp4 v1, jpeg u2
        // give pictures "u1,u2" and videos "v1".
        StringBuilder imgUrls = new StringBuilder();
        StringBuilder vidUrls = new StringBuilder();
        if (mediaArray != null) { // check if we have media to parse
            for (int i = 0; i < mediaArray.length(); i++) {
                JSONObject mediaObject = mediaArray.optJSONObject(i);
                if (mediaObject != null) {
                    String mediaUrl = mediaObject.optString("MEDIA_URL", "");
                    String mediaType = mediaObject.optString("MIME_TYPE", "");

                    if (!mediaType.isEmpty() && mediaType.contains("image/jpeg")) {
                        if (!mediaUrl.isEmpty()) {
                            // check if we have previous entries to separate with a comma
                            if (!imgUrls.toString().isEmpty()) {
                                mediaUrl = "," + mediaUrl;
                            }
                            imgUrls.append(mediaUrl);
                        }
                    }
                    else if (!mediaType.isEmpty() && mediaType.contains("video/mp4")) {
                        if (!mediaUrl.isEmpty()) {
                            // check if we have previous entries to separate with a comma
                            if (!vidUrls.toString().isEmpty()) {
                                mediaUrl = "," + mediaUrl;
                            }
                            vidUrls.append(mediaUrl);
                        }
                    }
                }
            }
        }
        vmi.setPictureUrls(imgUrls.toString());
        vmi.setVideoUrls(vidUrls.toString());

        // store it
        if (!vmi.storeRow()) {
            // A failed store is only logged; the remaining items are still stored and the sync can
            // still report complete.
            Logger.logWarning(TAG, "Unable to store vehicle maintenance item with id: " + thisItemObject.optInt("INSPECTION_MAINT_REQUEST_ID", -1));
        }
    }

    // runs the sync and posts the result on the event bus
    @Override
    public void runNetworkTask() {
        JSONArray postUpdatesArray = fetchMaintenanceItems();

        // null means failure no matter how many rows were written before it.
        if (postUpdatesArray == null) {
            EventBus.getDefault().post(new SyncResult("_FAILED", "FAILED"));
        } else {
            EventBus.getDefault().post(new SyncResult("_COMPLETE", "COMPLETE"));
        }
    }

    // event bus object
    public class SyncResult {
        /**
         * Subscribers tell the outcome from name alone, because the constructor's data argument is
         * not kept.
         */
        private final String name;               // use name to determine result (_COMPLETE | _FAILED)

        SyncResult(String name, String data) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    // jobs need parameters in a bundle
    class InvalidBundleException extends RuntimeException {

        /**
         * Thrown only from this task's constructor, for a null bundle or a missing vehicle id.
         */
        InvalidBundleException(String message) {
            super(message);
        }
    }

    /**
     * The id string as read from the bundle; it is never empty once construction has succeeded.
     */
    public String getVehicleId() {
        return vehicleId;
    }
}
