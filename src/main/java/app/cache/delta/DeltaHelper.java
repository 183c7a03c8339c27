/*
 * Reconciles failed delta requests stored on the device with the UPDATE entries of a sync payload,
 * and records, clears and logs those failures. Each request is keyed by an integer type code: 0
 * vehicle, 1 staff, 2 inspection template, 3 image, 4 form template, and 5 a vehicle and template
 * pair for alternate images. In checkOnFailedDeltas, extractIds turns each JSON array into
 * DeltaItems, removeMatchingDeltas drops stored failures those items already cover, and
 * addIdsToDeltaRequest appends the remaining failures to the same arrays as UPDATE objects, so the
 * caller's arrays change in place. The static methods get the failed delta DAO from the
 * application singleton, while checkOnFailedDeltas uses the DAO given to the constructor.
 */
package app.cache.delta;

import app.core.TransitCheckApplication;
import app.util.Logger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.core.db.room.DeltaRequest;
import com.mivolix.core.db.room.FailedDeltaDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for adding and removing Delta requests
 */
public class DeltaHelper {

    /**
     * Only checkOnFailedDeltas reads this DAO; the static methods look up their own from the
     * application.
     */
    private final FailedDeltaDao dao;
    private static final String TAG = "a";

    public DeltaHelper(FailedDeltaDao dao) {
        this.dao = dao;
    }

    /**
     * Groups alternate-image requests by template, so each template produces one UPDATE object
     * listing its vehicles. For example, requests (vehicle 7, template 3), (vehicle 9, template 3)
     * and (vehicle 2, template 5) produce two objects: template 3 with vehicles 7 and 9, and
     * template 5 with vehicle 2.
     */
    private void buildAltImageDeltas(JSONArray dataArray, List<DeltaRequest> deltaRequests) {
        HashMap<Integer, JSONObject> idHashMap = new HashMap<>();
        JSONObject json;
        JSONObject vehicleJSON;

        try {
            for (DeltaRequest delta : deltaRequests) {
                // For a template already seen, the vehicle goes into that template's existing
                // object. The map already holds that object, so the puts that follow store the
                // same reference again.
                if (idHashMap.containsKey(delta.templateId)) {
                    json = idHashMap.get(delta.templateId);
                    JSONArray vehicleRequests = json.optJSONArray("VEHICLES_WITH_ALT_IMAGES");
                    if (vehicleRequests != null) {
                        vehicleJSON = new JSONObject();
                        vehicleJSON.put("VEHICLE_ID", delta.vehicleId);
                        vehicleRequests.put(vehicleJSON);
                    }

                    json.put("VEHICLES_WITH_ALT_IMAGES", vehicleRequests);
                    idHashMap.put(delta.templateId, json);
                } else {
                    json = new JSONObject();
                    json.put("ACTION", "UPDATE");
                    json.put("INSPECTION_TEMPLATE_ID", delta.templateId);
                    JSONArray vehicleRequests = new JSONArray();
                    vehicleJSON = new JSONObject();
                    vehicleJSON.put("VEHICLE_ID", delta.vehicleId);
                    vehicleRequests.put(vehicleJSON);
                    json.put("VEHICLES_WITH_ALT_IMAGES", vehicleRequests);
                    idHashMap.put(delta.templateId, json);
                }
            }

            // Objects are appended only after grouping ends, so a JSONException during grouping
            // appends none of them. Because HashMap iteration order is unspecified, the output
            // order does not follow the input order.
            if (!idHashMap.isEmpty()) {
                for (Map.Entry<Integer, JSONObject> entry : idHashMap.entrySet()) {
                    JSONObject data = entry.getValue();
                    dataArray.put(data);
                }
            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
        }
    }

    /**
     * Turns the UPDATE entries of one payload array into DeltaItems for the given type code. A
     * null or empty array returns an empty list, never null. Each kept item has exactly one id
     * set, except for type 5, where each item has both a vehicle id and a template id.
     */
    public static ArrayList<DeltaItem> extractIds(JSONArray idArray, Integer type) {
        DeltaItem deltaItem;
        ArrayList<DeltaItem> deltaItems = new ArrayList<>();

        if (idArray != null && idArray.length() > 0) {
            for (int i = 0; i < idArray.length(); i++) {
                try {
                    deltaItem = new DeltaItem();
                    JSONObject data = idArray.getJSONObject(i);

                    // An entry with no ACTION, or with any other action, is read but not returned.
                    boolean isUpdate = data.optString("ACTION", "").equals("UPDATE");
                    int id = -1;

                    // type is a boxed Integer, so it is compared with equals. An unknown code
                    // leaves id at -1, so nothing is added.
                    if (type.equals(1)) {
                        id = data.optInt("STAFF_ID", -1);
                        if (id > 0) {
                            deltaItem.setStaffId(id);
                        }
                    } else if (type.equals(0)) {
                        id = data.optInt("VEHICLE_ID", -1);
                        if (id > 0) {
                            deltaItem.setVehicleId(id);
                        }
                    } else if (type.equals(2)) {
                        id = data.optInt("INSPECTION_TEMPLATE_ID", -1);
                        if (id > 0) {
                            deltaItem.setTemplateId(id);
                        }
                    } else if (type.equals(4)) {
                        id = data.optInt("FORM_TEMPLATE_ID", -1);
                        if (id > 0) {
                            deltaItem.setFormTemplateId(id);
                        }

                    } else if (type.equals(3)) {
                        id = data.optInt("IMAGE_ID", -1);
                        if (id > 0) {
                            deltaItem.setImageId(id);
                        }
                    } else if (type.equals(5)) {
                        // One type 5 entry can yield several items. For example, template 3 with
                        // vehicles [7, 0] yields the single item (vehicle 7, template 3), because
                        // 0 is not positive.
                        int templateId = data.optInt("INSPECTION_TEMPLATE_ID", -1);
                        if (templateId > 0) {
                            JSONArray vehicleIds = data.optJSONArray("VEHICLES_WITH_ALT_IMAGES");

                            if (vehicleIds != null && vehicleIds.length() > 0) {
                                int vehicleId = -1;
                                for (int j = 0; j < vehicleIds.length(); j++) {
                                    JSONObject vehicle = vehicleIds.getJSONObject(j);
                                    vehicleId = vehicle.optInt("VEHICLE_ID", -1);

                                    if (isUpdate && vehicleId > 0) {
                                        deltaItem = new DeltaItem();
                                        deltaItem.setVehicleId(vehicleId);
                                        deltaItem.setTemplateId(templateId);
                                        deltaItems.add(deltaItem);
                                    }
                                }
                            }
                        }
                    }

                    // For type 5, id stays -1 and items were already added inside the vehicle
                    // loop, so this add only covers the single-id types.
                    if (isUpdate && id > 0 && type != 5) {
                        deltaItems.add(deltaItem);
                    }
                } catch (JSONException ex) {
                    // A malformed element is logged and skipped, and the loop goes on. For type 5,
                    // vehicles read before the bad one stay in the list.
                    Logger.logWarning(TAG + " DeltaHelper extractIds for type: " + type, ex.getMessage());
                }
            }
        }

        return deltaItems;
    }

    /**
     * Builds a log sentence for a failed delta. For example, (false, 12, 0, 2, 0) gives "Failed to
     * process failed delta for Vehicle With id: 12 which previously failed 2 time(s)".
     */
    private static String describeDelta(boolean success, int id, int dualId, int attempts, int type) {
        String report = "";

        if (success) {
            report += "Successfully processed previously failed delta for ";
        } else {
            report += "Failed to process failed delta for ";
        }

        switch (type) {
            case 1:
                report += "Staff";
                break;
            case 0:
                report += "Vehicle";
                break;
            case 2:
                report += "Template";
                break;
            case 3:
                report += "Image";
                break;
            case 4:
                report += "Form";
                break;
            case 5:
                report += "Alt Template Images";
                break;
            default:
                report += "Invalid Type Provided";
                break;
        }

        // For type 5, id is the vehicle id and dualId is the template id. Other types ignore
        // dualId.
        if (type != 5) {
            report += " With id: " + id;
        } else {
            report += " With vehicle id: " + id + " and template id: " + dualId;
        }

        report += " which previously failed " + attempts + " time(s)";
        return report;
    }

    /**
     * True when the stored record has a positive id in the field for this type; type 5 needs both
     * the vehicle id and the template id. A null record, type -1 or an unknown type returns false.
     */
    public static boolean hasPendingFailure(DeltaRequest delta, int type) {
        if (delta != null && type != -1) {
            switch (type) {
                case 1:
                    return delta.staffId > 0;
                case 0:
                    return delta.vehicleId > 0;
                case 2:
                    return delta.templateId > 0;
                case 3:
                    return delta.imageId > 0;
                case 4:
                    return delta.formTemplateId > 0;
                case 5:
                    return delta.vehicleId > 0 && delta.templateId > 0;
            }
        }

        return false;
    }

    /**
     * Counts one more failed attempt for a delta. It raises the attempt count of an existing
     * record, or inserts a new record with one attempt. For type 5, id is the vehicle id and
     * templateId the template id; other types use only id.
     */
    public static void recordFailedDelta(int id, int templateId, int type, boolean log) {
        // An id of -1 means there is no id, so nothing is looked up or recorded.
        if (id != -1) {
            DeltaRequest delta = null;
            FailedDeltaDao deltaDao = TransitCheckApplication.getInstance().getAppDatabase().getFailedDeltaDao();
            switch (type) {
                case 1:
                    delta = deltaDao.findByStaffId(id);
                    break;
                case 0:
                    delta = deltaDao.findByVehicleId(id);
                    break;
                case 2:
                    delta = deltaDao.findByTemplateId(id);
                    break;
                case 3:
                    delta = deltaDao.findByImageId(id);
                    break;
                case 4:
                    delta = deltaDao.findByFormTemplateId(id);
                    break;
                case 5:
                    delta = deltaDao.findByVehicleAndTemplateId(id, templateId);
                    break;
            }

            // A null lookup result or an unknown type is treated as absent and falls to the insert
            // branch.
            boolean exists = hasPendingFailure(delta, type);

            if (exists) {
                //Only increment attempt count
                delta.attempts = (delta.attempts + 1);
                long status = deltaDao.update(delta);
                if (status < 0) {
                    Logger.logWarning(TAG, "Unable to update failed delta request in processFailed");
                }
            } else {
                // The new record's id fields are filled by DeltaRepository.applyState from id,
                // templateId and type.
                delta = new DeltaRequest();
                DeltaRepository.applyState(delta, id, templateId, type);
                delta.attempts = 1;

                deltaDao.insert(delta);
            }

            if (log) {
                // delta.templateId gives the second id in the report, which only type 5 prints.
                String report = describeDelta(false, id, delta.templateId, delta.attempts, type);
                Logger.logWarning(TAG, report);
            }
        }
    }

    /**
     * Deletes every stored failure of this type, whatever its ids. Each failed delete is logged,
     * and the loop continues.
     */
    public static void deleteSuccessfulDeltas(int type) {
        FailedDeltaDao deltaDao = TransitCheckApplication.getInstance().getAppDatabase().getFailedDeltaDao();
        List<DeltaRequest> deltaRequests = deltaDao.findAllByType(type);

        for (DeltaRequest delta : deltaRequests) {
            long status = deltaDao.delete(delta);

            if (status < 0) {
                Logger.logWarning(TAG, "Unable to delete failed delta request in processMultipleSuccessful");
            }

        }
    }

    /**
     * Deletes the stored failure for one id, or one vehicle and template pair for type 5, after a
     * later success. If no matching record is found, it does nothing.
     */
    public static void removeSuccessfulDelta(int id, int templateId, int type) {
        FailedDeltaDao deltaDao = TransitCheckApplication.getInstance().getAppDatabase().getFailedDeltaDao();
        DeltaRequest delta = null;

        switch (type) {
            case 1:
                delta = deltaDao.findByStaffId(id);
                break;
            case 0:
                delta = deltaDao.findByVehicleId(id);
                break;
            case 2:
                delta = deltaDao.findByTemplateId(id);
                break;
            case 3:
                delta = deltaDao.findByImageId(id);
                break;
            case 4:
                delta = deltaDao.findByFormTemplateId(id);
                break;
            case 5:
                delta = deltaDao.findByVehicleAndTemplateId(id, templateId);
                break;
        }

        boolean exists = hasPendingFailure(delta, type);

        //If a pending delete exists
        if (exists) {
            // The report is built before the delete because it reads the record's attempt count.
            String report = describeDelta(true, id, delta.templateId, delta.attempts, type);
            Logger.logInfo(TAG, report);

            long status = deltaDao.delete(delta);
            if (status < 0) {
                Logger.logWarning(TAG, "Unable to delete failed delta request in processSingleSuccessful");
            }
        }
    }

    /**
     * Appends one UPDATE object per stored failed request to dataArray, carrying the id field that
     * matches the type. A null argument or type -1 does nothing.
     */
    public void addIdsToDeltaRequest(JSONArray dataArray, List<DeltaRequest> deltaRequests, int type) {
        if (dataArray != null && deltaRequests != null && type != -1) {
            JSONObject data;
            // One array instance is created before the loop and placed into every object built for
            // types 2 and 3.
            JSONArray relatedIds = new JSONArray();
            for (DeltaRequest failedDelta : deltaRequests) {
                try {
                    data = new JSONObject();
                    data.put("ACTION", "UPDATE");

                    switch (type) {
                        case 1:
                            data.put("STAFF_ID", failedDelta.staffId);
                            break;
                        case 0:
                            data.put("VEHICLE_ID", failedDelta.vehicleId);
                            break;
                        case 2:
                            data.put("INSPECTION_TEMPLATE_ID", failedDelta.templateId);
                            data.put("VEHICLES_WITH_ALT_IMAGES", relatedIds);
                            break;
                        case 3:
                            data.put("VEHICLES_WITH_ALT_IMAGES", relatedIds);
                            data.put("IMAGE_ID", failedDelta.imageId);
                            break;
                        case 4:
                            data.put("FORM_TEMPLATE_ID", failedDelta.formTemplateId);
                            break;
                        case 5:
                            // Type 5 hands the whole list to buildAltImageDeltas. The unused data
                            // object is not appended, and the loop ends after this first pass.
                            buildAltImageDeltas(dataArray, deltaRequests);
                            break;
                    }

                    if (type != 5) {
                        dataArray.put(data);
                    }
                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Logger.logFatal(TAG, "Unable to addIdsToDeltaRequest");
                }

                // Alt image deltas are built from the whole list in a single pass
                if (type == 5) {
                    break;
                }
            }
        }
    }

    /**
     * The caller's four arrays are read and then extended with failures that have not been
     * resolved yet. Any exception is reported and ends the whole reconciliation.
     */
    public void checkOnFailedDeltas(JSONArray staffIds, JSONArray vehicleIds, JSONArray templateIds, JSONArray formIds) {
        try {
            ArrayList<DeltaItem> staffItems = DeltaHelper.extractIds(staffIds, 1);
            ArrayList<DeltaItem> vehicleItems = DeltaHelper.extractIds(vehicleIds, 0);
            ArrayList<DeltaItem> templateItems = DeltaHelper.extractIds(templateIds, 2);
            // Image items and alternate-image items are both read from the template array.
            ArrayList<DeltaItem> imageIds = DeltaHelper.extractIds(templateIds, 3);
            ArrayList<DeltaItem> formTemplateIds = DeltaHelper.extractIds(formIds, 4);
            ArrayList<DeltaItem> altTemplateImages = DeltaHelper.extractIds(templateIds, 5);

            List<DeltaRequest> staffDeltas = dao.findAllByType(1);
            List<DeltaRequest> vehicleDeltas = dao.findAllByType(0);
            List<DeltaRequest> templateDeltas = dao.findAllByType(2);
            List<DeltaRequest> imageDeltas = dao.findAllByType(3);
            List<DeltaRequest> formDeltas = dao.findAllByType(4);
            List<DeltaRequest> altImageDeltas = dao.findAllByType(5);

            // This step must come before the appends. It prunes each loaded list, so failures that
            // are already present in the payload are not added a second time.
            removeMatchingDeltas(staffItems, staffDeltas, 1);
            removeMatchingDeltas(vehicleItems, vehicleDeltas, 0);
            removeMatchingDeltas(templateItems, templateDeltas, 2);
            removeMatchingDeltas(imageIds, imageDeltas, 3);
            removeMatchingDeltas(formTemplateIds, formDeltas, 4);
            removeMatchingDeltas(altTemplateImages, altImageDeltas, 5);

            // Extraction has already happened, so the appended objects do not feed back into the
            // item lists.
            addIdsToDeltaRequest(staffIds, staffDeltas, 1);
            addIdsToDeltaRequest(vehicleIds, vehicleDeltas, 0);
            addIdsToDeltaRequest(templateIds, templateDeltas, 2);
            addIdsToDeltaRequest(templateIds, imageDeltas, 3);
            addIdsToDeltaRequest(formIds, formDeltas, 4);
            addIdsToDeltaRequest(templateIds, altImageDeltas, 5);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, "checkOnFailedDeltas");
        }
    }

    /**
     * Removes from deltaRequests every request whose type-specific id, or vehicle and template
     * pair for type 5, equals the id of some item. The list is changed in place.
     */
    public void removeMatchingDeltas(ArrayList<DeltaItem> deltaItems, List<DeltaRequest> deltaRequests, int type) {
        if (deltaItems != null && deltaRequests != null && type != -1) {
            // Matches are collected first and removed after the loops, because removing from a
            // list during a for-each over it throws ConcurrentModificationException.
            List<DeltaRequest> toRemove = new ArrayList<>();
            boolean isMatch;

            for (DeltaRequest delta : deltaRequests) {
                for (DeltaItem item : deltaItems) {
                    isMatch = false;
                    switch (type) {
                        case 1:
                            isMatch = delta.staffId == item.getStaffId();
                            break;
                        case 0:
                            isMatch = delta.vehicleId == item.getVehicleId();
                            break;
                        case 2:
                            isMatch = delta.templateId == item.getTemplateId();
                            break;
                        case 3:
                            isMatch = delta.imageId == item.getImageId();
                            break;
                        case 4:
                            isMatch = delta.formTemplateId == item.getFormTemplateId();
                            break;
                        case 5:
                            isMatch = (delta.vehicleId == item.getVehicleId() && delta.templateId == item.getTemplateId());
                            break;
                    }

                    if (isMatch) {
                        toRemove.add(delta);
                    }
                }
            }

            for (DeltaRequest delta : toRemove) {
                deltaRequests.remove(delta);
            }
        }
    }
}
