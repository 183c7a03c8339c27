/*
 * Builds a JSON snapshot of one finished inspection from the local SQLite database and saves it as
 * an offline report row keyed by the inspection ID. storeOfflineReport loads the inspection, staff
 * member, vehicle, template and type in that order, stopping at the first failed load. It then
 * fills header fields, picks OBD or manual readings, copies each inspection item and stores the
 * JSON text through ReportHistoryOfflineDao. The keys match those OfflineReportModel reads back.
 * Failures are logged and reported to Crashlytics, never thrown to the caller.
 */
package com.mivolix.android.transitcheck.activities.history;

import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.Inspection;
import com.mivolix.android.transitcheck.inspection.InspectionItem;
import com.mivolix.android.transitcheck.inspection.InspectionTypeDao;
import com.mivolix.android.transitcheck.inspection.ReportHistoryOfflineDao;
import com.mivolix.android.transitcheck.inspection.TemplateStore;
import com.mivolix.android.transitcheck.inspection.Vehicle;

import app.database.ObdRecord;
import app.database.Staff;

import app.util.Logger;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineReportStorer {

    /**
     * Put at the start of each log tag used here.
     */
    private final static String TAG = "o";

    /**
     * Maps outcome 1, 2 and 3 to "PASS", "WARN" and "FAIL"; any other code gives an empty result
     * string.
     */
    private static String resultLabel(Integer result) {

        String label = "";

        switch (result){
            case 1 : label = "PASS";break;
            case 2 : label = "WARN";break;
            case 3 : label = "FAIL";break;
        }

        return label;

    }

    public static void storeOfflineReport(Long inspectionId) {

        final SQLiteDatabase database = AppReve.getInstance2().getDatabase();
        final InspectionTypeDao type = new InspectionTypeDao(database);
        final Inspection inspection = new Inspection(database);
        final TemplateStore template = new TemplateStore(database);
        final Staff user = new Staff(database);
        final Vehicle vehicle = new Vehicle(database);
        final ObdRecord obdRecord = new ObdRecord(database);
        // Stays null if the InspectionItem constructor throws. INSPECTION_ITEMS is then never
        // written, and OfflineReportModel's constructor throws IllegalArgumentException for such
        // stored data.
        InspectionItem inspectionItems = null;
        File dir;

        try {
            inspectionItems = new InspectionItem(database);
        } catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " ActivityOfflineInspectionReport",e.getMessage());
        }

        // && stops at the first false load; the later loads use IDs read from the inspection, so
        // it has to load first.
        if( (inspection.loadInsp(inspectionId)) &&
                user.loadById(inspection.getUserId()) &&
                vehicle.loadById(inspection.getVehicleId()) &&
                template.loadTemplate(inspection.getTemplateId()) &&
                type.loadType(inspection.getInspectionType())) {

            JSONObject reportData = new JSONObject();
            JSONArray items = new JSONArray();


            // The OBD record is loaded whether or not one exists; isObdPresent decides below
            // whether its values are used.
            boolean isObdPresent = ObdRecord.hasObd(database, inspection.getRowId());

            obdRecord.loadRow(inspection.getRowId());

            try {

                reportData.put("STAFF_NAME", user.getFirstName() + " " + user.getLastName());
                reportData.put("PLATE_NO", vehicle.getPlateState() + "-" + vehicle.getPlateNumber());
                reportData.put("VIN", vehicle.getVin());
                reportData.put("START_TIME", inspection.getStartTimestamp());
                reportData.put("END_TIME", inspection.getEndTimestamp());
                // End minus start, in the timestamps' units; OfflineReportModel reads this value
                // as milliseconds.
                reportData.put("ELAPSED_TIME", inspection.getEndTimestamp() - inspection.getStartTimestamp());
                reportData.put("VEHICLE_MAKE", vehicle.getMakeName());
                reportData.put("VEHICLE_MODEL", vehicle.getModelName());
                reportData.put("VEHICLE_YEAR", vehicle.getModelYear());
                reportData.put("INSPECTION_TEMPLATE_NAME", template.getName());
                reportData.put("INSPECTION_TYPE_NAME", type.getTypeName());

                int inspectionResult = InspectionItem.getInspectionResult(inspectionId);
                reportData.put("INSPECTION_RESULT", resultLabel(inspectionResult));
                reportData.put("INSPECTION_ID", inspection.getTemplateId().toString());
                reportData.put("STAFF_ID", inspection.getUserId());
                reportData.put("VEHICLE_ID", inspection.getVehicleId().toString());


                dir = AppReve.getInstance2().getApplicationContext().getExternalFilesDir(null);
                // Example: inspection 42 gives "<external files dir>/42/signature.png". If the
                // external directory is unavailable, the path becomes "/42/signature.png".
                reportData.put("SIGNATURE_PATH", (dir != null ? dir.getAbsolutePath() : "") + "/" + inspectionId.toString() + "/signature.png");

                // OBD readings are used only when a record exists with a positive odometer value
                if (isObdPresent && obdRecord.getOdometerMiles() > 0) {
                    reportData.put("INSPECTION_FUEL_LEVEL", obdRecord.getFuelLevel().toString());
                    reportData.put("INSPECTION_ODO", obdRecord.getOdometerMiles().toString());
                    reportData.put("INSPECTION_OBD_MIL", obdRecord.getMilCommandedOn().toString());
                }
                else {
                    // Without usable OBD data, fuel and odometer come from the values entered on
                    // the inspection, and MIL is shown as "N/A".
                    reportData.put("INSPECTION_FUEL_LEVEL", inspection.getFuelPercent().toString());
                    reportData.put("INSPECTION_ODO", inspection.getOdometer().toString());
                    reportData.put("INSPECTION_OBD_MIL", "N/A");
                }

                if(inspectionItems != null) {
                    // Loops until getFirstItem or getNext returns null. Location and item name
                    // come from that returned row, while notes, order, outcome code and observed
                    // value come from createJson. All values are written as strings, and missing
                    // ones get "INVALID ..." text.
                    JSONObject defective_item = inspectionItems.getFirstItem(inspection.getRowId());
                    JSONObject inspectionItem;
                    JSONObject itemObject;
                    while(defective_item != null) {
                        inspectionItem = inspectionItems.createJson();
                        itemObject = new JSONObject();
                        itemObject.put("LOCATION_ABBR", defective_item.optString("LOCATION_ABBR","INVALID ABBR"));
                        itemObject.put("LOCATION_NAME", defective_item.optString("LOCATION_NAME","INVALID LOCATION NAME"));
                        itemObject.put("ITEM_NAME", defective_item.optString("ITEM_NAME","INVALID ITEM NAME"));
                        itemObject.put("ITEM_NOTES", inspectionItem.optString("ITEM_NOTES","INVALID ITEM NOTES"));
                        itemObject.put("INSPECTION_ORDER", inspectionItem.optString("INSPECTION_ORDER","INVALID ORDER"));
                        itemObject.put("ITEM_OUTCOME_CODE", inspectionItem.optString("ITEM_OUTCOME_CODE","INVALID OUTCOME CODE"));
                        itemObject.put("ITEM_OBSERVED_VALUE", inspectionItem.optString("ITEM_OBSERVED_VALUE","INVALID OBSERVED VALUE"));
                        items.put(itemObject);
                        defective_item = inspectionItems.getNext(inspection.getRowId());
                    }
                    reportData.put("INSPECTION_ITEMS",items);
                }
            } catch (JSONException e) {
                Logger.logFatal(TAG + " ReportHistoryOfflineHelper", e.getMessage());
                // Any JSON error drops the whole report, so a half-built object is never stored.
                reportData = null;
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            if(reportData != null){
                ReportHistoryOfflineDao report = new ReportHistoryOfflineDao(database);
                // intValue keeps only the low 32 bits, so IDs above Integer.MAX_VALUE would wrap.
                report.setReportId(inspectionId.intValue());
                report.setReportData(reportData.toString());
                // A failed insert is only logged; the caller is not told.
                if(!report.storeRow()){
                    Logger.logWarning(TAG, "Unable to store offline report");
                }
            }



        } else Logger.logInfo(TAG, "UNABLE TO LOAD NECESSARY OBJECTS TO BE ABLE TO STORE THE OFFLINE REPORT");

    }

}
