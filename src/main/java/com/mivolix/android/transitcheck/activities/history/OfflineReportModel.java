/*
 * Turns a stored offline inspection JSON string into an ordered list of label/value rows for
 * display. The constructor parses the text and requires an INSPECTION_ITEMS array. loadItems then
 * splits the items by outcome code into pass, warning and fail lists, each sorted by inspection
 * order. buildRows needs those lists filled, so it runs second: it adds summary fields with
 * defaults for missing keys, each item group under a heading row, a certification paragraph and
 * the signature path. The full row list is built in the constructor and only read afterwards.
 */
package com.mivolix.android.transitcheck.activities.history;

import android.content.Context;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;

import app.util.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineReportModel {


    /**
     * Filled once during construction; getRows returns this same list, not a copy.
     */
    private final List<Row> rows;
    private JSONObject report;
    private JSONArray items;
    private ArrayList<ReportItem> passItems;
    private ArrayList<ReportItem> warningItems;
    private ArrayList<ReportItem> failItems;

    public OfflineReportModel(String report) {
        rows = new ArrayList<>();
        try {
            this.report = new JSONObject(report);
            items = this.report.getJSONArray("INSPECTION_ITEMS");
        } catch (JSONException e) {
            // Malformed JSON and a missing or non-array INSPECTION_ITEMS both end here, and the
            // JSONException is not kept as the cause.
            throw new IllegalArgumentException("Invalid inspection format provided");
        }
        this.passItems = new ArrayList<>();
        this.warningItems = new ArrayList<>();
        this.failItems = new ArrayList<>();

        // The order matters: buildRows reads the three item lists that loadItems fills.
        loadItems();
        buildRows();


    }


    private void buildRows() {

        // Labels come from the application's resources through the AppReve singleton, so no
        // Context has to be passed in.
        Context context = AppReve.getInstance2().getApplicationContext();

        // A missing ELAPSED_TIME gives -1; the minute and second arithmetic below turns that into
        // "00 min, 00 sec".
        long elapsed = report.optLong("ELAPSED_TIME", -1);

        String plate, vin, staffName, inspectionType, odo, fuelLevel, mil,
                vehicleMake, vehicleModel, vehicleYear, inspectionTemplate, signaturePath, result;

        Long startTs, endTs;
        int staffId;

        // Missing text fields become empty strings, missing times become 0 and a missing staff ID
        // becomes -1, which is shown as "-1".
        result = report.optString("INSPECTION_RESULT", "");
        startTs = report.optLong("START_TIME", 0);
        endTs = report.optLong("END_TIME", 0);
        inspectionType = report.optString("INSPECTION_TYPE_NAME", "");
        vin = report.optString("VIN", "");
        plate = report.optString("PLATE_NO", "");
        vehicleYear = report.optString("VEHICLE_YEAR", "");
        vehicleMake = report.optString("VEHICLE_MAKE", "");
        vehicleModel = report.optString("VEHICLE_MODEL", "");
        inspectionTemplate = report.optString("INSPECTION_TEMPLATE_NAME", "");
        staffName = report.optString("STAFF_NAME", "");
        staffId = report.optInt("STAFF_ID", -1);
        odo = report.optString("INSPECTION_ODO", "");
        fuelLevel = report.optString("INSPECTION_FUEL_LEVEL", "");
        mil  = report.optString("INSPECTION_OBD_MIL", "");
        signaturePath = report.optString("SIGNATURE_PATH", "");

        rows.add(new Row(context.getResources().getString(R.string.offline_insp_header_result),result));
        rows.add(new Row(context.getResources().getString(R.string.offline_insp_date), DateUtils.format(startTs,"MM/dd/yyyy")));
        rows.add(new Row(context.getResources().getString(R.string.offline_insp_type), inspectionType));
        rows.add(new Row(context.getResources().getString(R.string.offline_insp_vin), vin));
        rows.add(new Row(context.getResources().getString(R.string.offline_insp_year), vehicleYear));
        rows.add(new Row(context.getResources().getString(R.string.offline_insp_make), vehicleMake));
        rows.add(new Row(context.getResources().getString(R.string.offline_insp_model), vehicleModel));
        rows.add(new Row(context.getResources().getString(R.string.offline_insp_plate), plate));
        rows.add(new Row(context.getResources().getString(R.string.offline_insp_template), inspectionTemplate));
        rows.add(new Row(context.getResources().getString(R.string.offline_insp_begin), DateUtils.format(startTs,"HH:mm:ss")));
        rows.add(new Row(context.getResources().getString(R.string.offline_insp_end), DateUtils.format(endTs,"HH:mm:ss")));

        // Example: elapsed 125000 ms gives 2 minutes; 125000 - 120000 = 5000 ms gives 5 seconds,
        // formatted as "02 min, 05 sec". Minutes are not capped at 59.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(elapsed);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(elapsed - minutes * 60L *1000L);

        rows.add(new Row(context.getResources().getString(R.string.offline_insp_elapsed), String.format(Locale.US,"%02d min, %02d sec", minutes, seconds)));
        rows.add(new Row(context.getResources().getString(R.string.offline_insp_by), staffName));
        rows.add(new Row(context.getResources().getString(R.string.offline_insp_staff_id), Integer.toString(staffId)));
        rows.add(new Row(context.getResources().getString(R.string.offline_insp_odo), odo));
        // The " %" suffix is added even when the fuel level is empty.
        rows.add(new Row(context.getResources().getString(R.string.offline_insp_fuel), fuelLevel + " %"));
        rows.add(new Row(context.getResources().getString(R.string.offline_insp_mil), mil));
        // Section headings reuse the same string as both label and value, which the consumer can
        // use to tell them apart from data rows.
        rows.add(new Row(context.getResources().getString(R.string.offline_insp_pass_items), context.getResources().getString(R.string.offline_insp_pass_items)));

        // An empty group still gets one row, with a fixed message and an empty value, so each
        // section always has content.
        if(passItems.size() > 0) {
            for(ReportItem item : passItems){
                rows.add(new Row(item.getName(), item.getValue()));
            }
        }else rows.add(new Row("No Passing Items Noted", ""));

        rows.add(new Row(context.getResources().getString(R.string.offline_insp_warn_items), context.getResources().getString(R.string.offline_insp_warn_items)));

        if(warningItems.size() > 0) {
            for(ReportItem item : warningItems){
                rows.add(new Row(item.getName(), item.getValue()));
            }
        }else rows.add(new Row("No Warning Items Noted", ""));


        rows.add(new Row(context.getResources().getString(R.string.offline_insp_fail_items), context.getResources().getString(R.string.offline_insp_fail_items)));

        if(failItems.size() > 0) {
            for(ReportItem item : failItems){
                rows.add(new Row(item.getName(), item.getValue()));
            }
        }else rows.add(new Row("No Failed Items Noted", ""));

        rows.add(new Row(context.getResources().getString(R.string.offline_insp_driver_certification), context.getResources().getString(R.string.offline_insp_driver_certification)));
        // The certification paragraph is a single row with an empty value. It reuses staff name,
        // type and VIN, and stamps the end time with date and seconds.
        rows.add(new Row(staffName + " certifies that he/she has performed the " +
                 inspectionType + " for vehicle " +
                " having VIN: " + vin +  " and that the results indicated above for this inspection are true and correct." +
                "\n\nSignature Timestamp: "+ DateUtils.format(endTs,"MM/dd/yyyy HH:mm:ss"),""));
        // The value is the stored file path, not the image; the consumer has to load it.
        rows.add(new Row(context.getResources().getString(R.string.offline_insp_signature),signaturePath));


    }

    /**
     * Entries that are not JSON objects are logged and skipped, so one bad entry does not stop the
     * rest from loading.
     */
    private void loadItems(){

        if(items != null) {
            JSONObject temp;
            for(int i=0; i<items.length(); i++){
                try {
                    temp = items.getJSONObject(i);
                    // Defaults cover missing keys. optInt also parses numeric strings, which
                    // matters because OfflineReportStorer writes the order and outcome code as
                    // strings. Example: "3" gives 3 (fail), while "INVALID OUTCOME CODE" falls
                    // back to -1 and the item is dropped.
                    final String name = temp.optString("ITEM_NAME", "INVALID ITEM NAME");
                    final String value = temp.optString("ITEM_OBSERVED_VALUE", "INVALID OBSERVED VALUE");
                    final Integer order = temp.optInt("INSPECTION_ORDER", 0);
                    final int result = temp.optInt("ITEM_OUTCOME_CODE", -1);
                    ReportItem item = new ReportItem(name, value, order);
                    // Outcome codes: 1 pass, 2 warning, 3 fail; others are skipped
                    switch (result){
                        case 1 : passItems.add(item); break;
                        case 2 : warningItems.add(item); break;
                        case 3 : failItems.add(item); break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }


        // Each group is sorted by inspection order, highest first
        if(passItems.size() > 0) { Collections.sort(passItems, (o1, o2) -> o2.getOrder().compareTo(o1.getOrder()));}
        // Example: orders 1, 5, 3 become 5, 3, 1. Collections.sort is stable, so items with equal
        // order keep their JSON order.
        if(warningItems.size() > 0) { Collections.sort(warningItems, (o1, o2) -> o2.getOrder().compareTo(o1.getOrder()));}
        if(failItems.size() > 0) { Collections.sort(failItems, (o1, o2) -> o2.getOrder().compareTo(o1.getOrder()));}

    }


    public List<Row> getRows() {
        return rows;
    }


    /**
     * One parsed inspection item. The boxed order is used so the sort comparators can call
     * compareTo.
     */
    private class ReportItem {


        private final String name;
        private final String value;
        private final Integer order;

        private ReportItem(String name, String value, Integer order) {
            this.name = name;
            this.value = value;
            this.order = order;
        }

        private String getValue() {
            return value;
        }

        private Integer getOrder() {
            return order;
        }

        private String getName() {
            return name;
        }


    }



    /**
     * One display line. The constructor is private, so rows can only be created by this model.
     */
    public class Row {

        private final String label;
        private final String value;

        private Row(String label, String value) {
            this.label = label;
            this.value = value;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }
    }

}
