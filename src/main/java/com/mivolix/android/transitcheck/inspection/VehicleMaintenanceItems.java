/*
 * Maps rows of the veh_maint_items table to instances that each hold one maintenance item: its
 * vehicle, item, location, inspection, portal state, media links, comment and repair-inspection
 * values. Static helpers answer questions about the table without an instance: whether an item or
 * vehicle has rows, how many rows match a vehicle, item, location and portal state, and which
 * filled instances match those filters; clearAll empties the table. An instance is built with a
 * database handle and filled through its setters. It is then written by storeRow, which inserts
 * and falls back to updating the row with the same maintenance request id. Database errors are
 * recorded to Crashlytics and logged, then returned as false, -1, or an empty or partial list.
 */
package com.mivolix.android.transitcheck.inspection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.Logger;

import java.util.ArrayList;

public class VehicleMaintenanceItems {

    /**
     * Column names of veh_maint_items. The loaders read each column by these names and storeRow
     * writes all of them, so a renamed column must be changed here for both paths.
     */
    private static final String TABLE_VEHICLE_MAINTENANCE_ITEMS = "veh_maint_items";
    private static final String FIELD_MAINTENANCE_REQUEST_ID = "maint_request_id";
    private static final String FIELD_VEHICLE_ID = "vehicle_id";
    private static final String FIELD_ITEM_ID = "item_id";
    private static final String FIELD_ITEM_NAME = "item_name";
    private static final String FIELD_ITEM_OBSERVED_VAL = "item_observed_val";
    private static final String FIELD_ITEM_TIMESTAMP = "item_timestamp";
    private static final String FIELD_ITEM_NOTES = "item_notes";
    private static final String FIELD_INSP_TEMPLATE_NAME = "insp_template_name";
    private static final String FIELD_INSP_ID = "insp_id";
    private static final String FIELD_CRITERIA_OUTCOME_CODE = "criteria_outcome_code";
    private static final String FIELD_LOCATION_NAME = "location_name";
    private static final String FIELD_LOCATION_ID = "location_id";
    private static final String FIELD_INSP_TEMPLATE_ID = "insp_template_id";
    private static final String FIELD_LAST_UPDATE_TS = "last_update_Ts";
    private static final String FIELD_PORTAL_STATE = "item_portal_state";
    private static final String FIELD_PICTURE_URLS = "item_media_picture_urls";
    private static final String FIELD_VIDEO_URLS = "item_media_video_urls";
    private static final String FIELD_COMMENT_BY = "comment_by";
    private static final String FIELD_COMMENT_DATE = "comment_date";
    private static final String FIELD_COMMENT_NOTE = "comment_note";
    private static final String FIELD_REPAIR_INSPECTION_BY = "repair_inspection_by";
    private static final String FIELD_REPAIR_INSPECTION_COMMENT = "repair_inspection_comment";
    private static final String FIELD_REPAIR_INSPECTION_DATE = "repair_inspection_date";
    private static final String FIELD_REPAIR_INSPECTION_ID = "repair_inspection_id";

    /**
     * Handle that storeRow writes through. The loaders give each item they build the db they
     * queried, so a loaded item can be stored back to the same database.
     */
    private final SQLiteDatabase database;

    /**
     * Every field starts as null, meaning unset. storeRow puts all of them into its ContentValues,
     * so an unset field is written as NULL, and on the update path that overwrites whatever the
     * column held.
     */
    private Integer requestId = null;
    private Integer vehicleId = null;
    private Integer itemId = null;
    private String itemName = null;
    private String itemObservedValue = null;
    private String itemTimestamp = null;
    private String itemNotes = null;
    private String inspTemplateName = null;
    private Integer inspId = null;
    private Integer criteriaOutcomeCode = null;
    private String locationName = null;
    private Integer locationId = null;
    private Integer inspTemplateId = null;
    private String lastUpdateTs = null;
    private Integer portalState = null;
    private String pictureUrls = null;
    private String videoUrls = null;
    private String commentBy = null;
    private String commentDate = null;
    private String commentNote = null;
    private Integer repairInspectionId = null;
    private String repairInspectionDate = null;
    private String repairInspectionBy = null;
    private String repairInspectionComment = null;

    /**
     * Builds an empty item. Nothing reaches the table until storeRow is called with a request id
     * above zero.
     */
    public VehicleMaintenanceItems(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Returns true only when the first row found for itemId carries that id. A closed or read-only
     * database returns false without querying, and any query error also gives false.
     */
    public static boolean isItemStored(SQLiteDatabase db, Integer itemId) {

        boolean result = false;
        // itemId is turned into text before the try block, so a null itemId throws a
        // NullPointerException out of the method instead of giving false.
        String sql = "select item_id as id from veh_maint_items where item_id=" + itemId.toString();
        Cursor cursor = null;
        if (db.isOpen() && !db.isReadOnly()) {
            try {
                // The id is already written into the SQL text, so no selection arguments are
                // passed.
                cursor = db.rawQuery(sql, null);
                if (cursor != null && !cursor.isClosed()) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        // The Integer itemId is unboxed for the comparison with the int read from
                        // the aliased id column.
                        if (cursor.getInt(cursor.getColumnIndex("id")) == itemId) {
                            result = true;
                        }
                    }
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(TAG + " VehicleMaintenanceItems isItemStored", ex.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return result;
    }

    /**
     * Counts the vehicle's rows with a bound argument and does not check whether the database is
     * writable. Any exception leaves the result false.
     */
    public static boolean isVehicleStored(SQLiteDatabase db, Integer vehicleId) {

        boolean result = false;

        try {
            // For vehicleId 42, "42" is bound into "SELECT COUNT (*) FROM veh_maint_items WHERE
            // vehicle_id=?", and any count above zero means the vehicle is stored.
            int count = (int) DatabaseUtils.longForQuery(db, "SELECT COUNT (*) FROM "
                    + TABLE_VEHICLE_MAINTENANCE_ITEMS + " WHERE " + FIELD_VEHICLE_ID + "=?", new String[]{
                            String.valueOf(vehicleId)});
            if(count > 0){
                result = true;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG + " VehicleMaintenanceItems isVehicleStored", ex.getMessage());
        }


        return result;
    }

    public static boolean clearAll(SQLiteDatabase db) {
        boolean result = false;
        try {
            // delete with no where clause reports the number of rows removed, which is zero or
            // more, so true only means the call did not throw.
            if (db.delete(TABLE_VEHICLE_MAINTENANCE_ITEMS, null, null) >= 0) {
                result = true;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG + " VehicleMaintenanceItems clearAll", ex.getMessage());
        }

        return result;
    }

    /**
     * Loads every row for one vehicle in one portal state. For example, vehicleId 42 and
     * portalState 1 give "select * from veh_maint_items where vehicle_id=42 and
     * item_portal_state=1". Both values go through toString outside the try, so neither may be
     * null.
     */
    public static ArrayList<VehicleMaintenanceItems> getMaintenanceItemsByVehiclePortalState(SQLiteDatabase db, Integer vehicleId, Integer portalState) {

        final ArrayList<VehicleMaintenanceItems> maintenanceItems = new ArrayList<>();
        Cursor cursor = null;
        String sql = "select * from veh_maint_items where vehicle_id=" + vehicleId.toString() + " and item_portal_state=" + portalState.toString();
        // A closed or read-only database skips the query, is logged, and leaves the list empty.
        if (db.isOpen() && !db.isReadOnly()) {
            try {
                cursor = db.rawQuery(sql, null);
                if (cursor != null && !cursor.isClosed()) {
                    if (cursor.getCount() > 0) {
                        // Checking the count before moveToFirst makes the do-while safe: it runs
                        // once per row and stops when moveToNext finds no further row.
                        cursor.moveToFirst();

                        do {
                            // Each item gets the same db handle so it can later be written back
                            // through storeRow.
                            VehicleMaintenanceItems item = new VehicleMaintenanceItems(db);
                            // Each column is looked up by name. Integer columns are read with
                            // getInt and boxed by the setters, and text columns are read with
                            // getString.
                            item.setRequestId(cursor.getInt(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_MAINTENANCE_REQUEST_ID)));
                            item.setVehicleId(cursor.getInt(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_VEHICLE_ID)));
                            item.setItemId(cursor.getInt(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_ITEM_ID)));
                            item.setItemName(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_ITEM_NAME)));
                            item.setItemObservedValue(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_ITEM_OBSERVED_VAL)));
                            item.setItemTimestamp((cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_ITEM_TIMESTAMP))));
                            item.setItemNotes(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_ITEM_NOTES)));
                            item.setInspTemplateName(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_INSP_TEMPLATE_NAME)));
                            item.setInspId(cursor.getInt(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_INSP_ID)));
                            item.setCriteriaOutcomeCode(cursor.getInt(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_CRITERIA_OUTCOME_CODE)));
                            item.setLocationName(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_LOCATION_NAME)));
                            item.setLocationId(cursor.getInt(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_LOCATION_ID)));
                            item.setInspTemplateId(cursor.getInt(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_INSP_TEMPLATE_ID)));
                            item.setLastUpdateTs(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_LAST_UPDATE_TS)));
                            item.setPortalState(cursor.getInt(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_PORTAL_STATE)));
                            item.setPictureUrls(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_PICTURE_URLS)));
                            item.setVideoUrls(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_VIDEO_URLS)));
                            item.setCommentBy(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_COMMENT_BY)));
                            item.setCommentDate(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_COMMENT_DATE)));
                            item.setCommentNote(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_COMMENT_NOTE)));
                            item.setRepairInspectionBy(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_REPAIR_INSPECTION_BY)));
                            item.setRepairInspectionComment(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_REPAIR_INSPECTION_COMMENT)));
                            item.setRepairInspectionDate(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_REPAIR_INSPECTION_DATE)));
                            item.setRepairInspectionId(cursor.getInt(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_REPAIR_INSPECTION_ID)));
                            // An item is added only after all its columns are read, so if reading
                            // throws partway through, the list keeps only the items finished
                            // before the failing row.
                            maintenanceItems.add(item);
                        } while (cursor.moveToNext());

                    }
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(TAG + " VehicleMaintenanceItems getAllMaintenanceItemsByPortalState", ex.getMessage());
            } finally {
                // The cursor is closed on every path once it exists, including after an exception
                // inside the loop.
                if (cursor != null) {
                    cursor.close();
                }
            }

        } else {
            Logger.logFatal(TAG + " VehicleMaintenanceItems getAllMaintenanceItemsByPortalState", "DB is closed or Read-Only.");
        }

        // The caller always gets a list, never null. An empty list means no match, a closed or
        // read-only database, or a failure on the first row.
        return maintenanceItems;
    }

    /**
     * Loads a vehicle's rows that are pending or sent, leaving out PORTAL_STATE_DONE. The state
     * constants are concatenated into the SQL, so vehicleId 42 gives "... where vehicle_id=42 and
     * (item_portal_state=0 OR item_portal_state=1)".
     */
    public static ArrayList<VehicleMaintenanceItems> getMaintenanceItemsForVehicle(SQLiteDatabase db, Integer vehicleId) {

        final ArrayList<VehicleMaintenanceItems> maintenanceItems = new ArrayList<>();
        Cursor cursor = null;
        String sql = "select * from veh_maint_items where vehicle_id=" + vehicleId.toString() + " and (item_portal_state=" + PORTAL_STATE_PENDING + " OR item_portal_state=" + PORTAL_STATE_SENT + ")";
        // Like the portal-state loader, this needs an open, writable database and otherwise
        // returns an empty list after logging.
        if (db.isOpen() && !db.isReadOnly()) {
            try {
                cursor = db.rawQuery(sql, null);
                if (cursor != null && !cursor.isClosed()) {
                    if (cursor.getCount() > 0) {
                        // One item is built per row, in the order the cursor returns them, since
                        // the query has no ORDER BY.
                        cursor.moveToFirst();

                        do {
                            VehicleMaintenanceItems item = new VehicleMaintenanceItems(db);
                            item.setRequestId(cursor.getInt(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_MAINTENANCE_REQUEST_ID)));
                            item.setVehicleId(cursor.getInt(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_VEHICLE_ID)));
                            item.setItemId(cursor.getInt(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_ITEM_ID)));
                            item.setItemName(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_ITEM_NAME)));
                            item.setItemObservedValue(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_ITEM_OBSERVED_VAL)));
                            item.setItemTimestamp((cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_ITEM_TIMESTAMP))));
                            item.setItemNotes(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_ITEM_NOTES)));
                            item.setInspTemplateName(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_INSP_TEMPLATE_NAME)));
                            item.setInspId(cursor.getInt(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_INSP_ID)));
                            item.setCriteriaOutcomeCode(cursor.getInt(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_CRITERIA_OUTCOME_CODE)));
                            item.setLocationName(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_LOCATION_NAME)));
                            item.setLocationId(cursor.getInt(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_LOCATION_ID)));
                            item.setInspTemplateId(cursor.getInt(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_INSP_TEMPLATE_ID)));
                            item.setLastUpdateTs(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_LAST_UPDATE_TS)));
                            item.setPortalState(cursor.getInt(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_PORTAL_STATE)));
                            item.setPictureUrls(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_PICTURE_URLS)));
                            item.setVideoUrls(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_VIDEO_URLS)));
                            item.setCommentBy(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_COMMENT_BY)));
                            item.setCommentDate(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_COMMENT_DATE)));
                            item.setCommentNote(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_COMMENT_NOTE)));
                            item.setRepairInspectionBy(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_REPAIR_INSPECTION_BY)));
                            item.setRepairInspectionComment(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_REPAIR_INSPECTION_COMMENT)));
                            item.setRepairInspectionDate(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_REPAIR_INSPECTION_DATE)));
                            item.setRepairInspectionId(cursor.getInt(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_REPAIR_INSPECTION_ID)));
                            // As in the other loaders, an error midway leaves the earlier rows'
                            // items in the returned list.
                            maintenanceItems.add(item);
                        } while (cursor.moveToNext());

                    }
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(TAG + " VehicleMaintenanceItems getAllMaintenanceItemsByPortalState", ex.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } else {
            Logger.logFatal(TAG + " VehicleMaintenanceItems getAllMaintenanceItemsByPortalState", "DB is closed or Read-Only.");
        }

        return maintenanceItems;
    }

    /**
     * Loads rows that match one item, vehicle, location and portal state. itemId and vehicleId go
     * through toString outside the try and must not be null. locationId and portalState are
     * appended directly, so a null there becomes the SQL text "null"; a comparison with "= null"
     * is never true, so the list comes back empty.
     */
    public static ArrayList<VehicleMaintenanceItems> getIndividualMaintenanceItemsByPortalStateAndLocation(SQLiteDatabase db, Integer vehicleId, Integer itemId, Integer portalState, Integer locationId) {

        final ArrayList<VehicleMaintenanceItems> maintenanceItems = new ArrayList<>();
        Cursor cursor = null;
        // For itemId 5, vehicleId 42, locationId 3 and portalState 0, this builds "select * from
        // veh_maint_items where item_id=5 and vehicle_id=42 and location_id=3 and
        // item_portal_state=0".
        String sql = "select * from veh_maint_items where item_id=" + itemId.toString() + " and vehicle_id=" + vehicleId.toString() + " and location_id=" + locationId + " and item_portal_state=" + portalState;
        // A closed or read-only database skips the query and is logged under this method's own tag
        // text.
        if (db.isOpen() && !db.isReadOnly()) {
            try {
                cursor = db.rawQuery(sql, null);
                if (cursor != null && !cursor.isClosed()) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        do {
                            VehicleMaintenanceItems item = new VehicleMaintenanceItems(db);
                            item.setRequestId(cursor.getInt(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_MAINTENANCE_REQUEST_ID)));
                            item.setVehicleId(cursor.getInt(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_VEHICLE_ID)));
                            item.setItemId(cursor.getInt(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_ITEM_ID)));
                            item.setItemName(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_ITEM_NAME)));
                            item.setItemObservedValue(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_ITEM_OBSERVED_VAL)));
                            item.setItemTimestamp((cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_ITEM_TIMESTAMP))));
                            item.setItemNotes(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_ITEM_NOTES)));
                            item.setInspTemplateName(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_INSP_TEMPLATE_NAME)));
                            item.setInspId(cursor.getInt(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_INSP_ID)));
                            item.setCriteriaOutcomeCode(cursor.getInt(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_CRITERIA_OUTCOME_CODE)));
                            item.setLocationName(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_LOCATION_NAME)));
                            item.setLocationId(cursor.getInt(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_LOCATION_ID)));
                            item.setInspTemplateId(cursor.getInt(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_INSP_TEMPLATE_ID)));
                            item.setLastUpdateTs(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_LAST_UPDATE_TS)));
                            item.setPortalState(cursor.getInt(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_PORTAL_STATE)));
                            item.setPictureUrls(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_PICTURE_URLS)));
                            item.setVideoUrls(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_VIDEO_URLS)));
                            item.setCommentBy(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_COMMENT_BY)));
                            item.setCommentDate(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_COMMENT_DATE)));
                            item.setCommentNote(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_COMMENT_NOTE)));
                            item.setRepairInspectionBy(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_REPAIR_INSPECTION_BY)));
                            item.setRepairInspectionComment(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_REPAIR_INSPECTION_COMMENT)));
                            item.setRepairInspectionDate(cursor.getString(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_REPAIR_INSPECTION_DATE)));
                            item.setRepairInspectionId(cursor.getInt(cursor.getColumnIndex(VehicleMaintenanceItems.FIELD_REPAIR_INSPECTION_ID)));
                            maintenanceItems.add(item);
                        } while (cursor.moveToNext());

                    }
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(TAG + " VehicleMaintenanceItems getIndividualMaintenanceItemsByPortalStateAndLocation", ex.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } else {
            Logger.logFatal(TAG + " VehicleMaintenanceItems getIndividualMaintenanceItemsByPortalStateAndLocation", "DB is closed or Read-Only.");
        }

        // The list is empty when nothing matches, when the database is closed or read-only, or
        // when the query fails before the first item is built.
        return maintenanceItems;
    }

    /**
     * Counts rows for one vehicle, item and location in any portal state. The result stays -1 only
     * when the query throws, so callers can tell a failure apart from zero rows. Each argument is
     * bound through String.valueOf, so a null is bound as the text "null".
     */
    public static int getItemRowCountAndLocation(SQLiteDatabase db, Integer vehicleId, Integer itemId, Integer locationId) {

        int result = -1;

        try {
            // longForQuery returns the first column of the first result row, here the COUNT, as a
            // long, which is cast down to int.
            result = (int) DatabaseUtils.longForQuery(db, "SELECT COUNT (*) FROM "
                    + TABLE_VEHICLE_MAINTENANCE_ITEMS + " WHERE " + FIELD_VEHICLE_ID + "=? AND "
                    + FIELD_ITEM_ID + "=? AND " + FIELD_LOCATION_ID + "=?", new String[]{
                    String.valueOf(vehicleId), String.valueOf(itemId), String.valueOf(locationId)});
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG + " VehicleMaintenanceItems getItemRowCountAndLocation", ex.getMessage());
        }

        return result;

    }

    /**
     * The same count narrowed to one portal state. For example, vehicle 42, item 5, location 3 and
     * state 1 bind "42", "5", "3" and "1" in that order, which must follow the order of the
     * placeholders in the WHERE clause.
     */
    public static int getItemRowCountByPortalStateAndLocation(SQLiteDatabase db, Integer vehicleId, Integer itemId, Integer portalState, Integer locationId) {

        int result = -1;

        try {
            result = (int) DatabaseUtils.longForQuery(db, "SELECT COUNT (*) FROM "
                    + TABLE_VEHICLE_MAINTENANCE_ITEMS + " WHERE " + FIELD_VEHICLE_ID + "=? AND "
                    + FIELD_ITEM_ID + "=? AND " + FIELD_LOCATION_ID + "=? AND " + FIELD_PORTAL_STATE + "=?", new String[]{
                    String.valueOf(vehicleId), String.valueOf(itemId), String.valueOf(locationId), String.valueOf(portalState)});
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG + " VehicleMaintenanceItems getItemRowCountByPortalStateAndLocation", ex.getMessage());
        }

        return result;

    }

    /**
     * Counts a vehicle's pending or sent rows using the same filter as
     * getMaintenanceItemsForVehicle. A result of -1 signals a failed query.
     */
    public static int getItemRowCount(SQLiteDatabase db, Integer vehicleId) {

        int result = -1;

        try {
            // Only the vehicle id is bound. The two state values are written into the SQL text,
            // giving "... WHERE vehicle_id=? AND (item_portal_state=0 OR item_portal_state=1)".
            result = (int) DatabaseUtils.longForQuery(db, "SELECT COUNT (*) FROM "
                    + TABLE_VEHICLE_MAINTENANCE_ITEMS + " WHERE " + FIELD_VEHICLE_ID + "=? AND ("
                    + FIELD_PORTAL_STATE + "=" + PORTAL_STATE_PENDING + " OR " + FIELD_PORTAL_STATE + "=" + PORTAL_STATE_SENT + ")", new String[]{
                    String.valueOf(vehicleId)});
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG + " VehicleMaintenanceItems getItemRowCount", ex.getMessage());
        }

        return result;

    }

    private static final String TAG = "b0";

    /**
     * Values stored in item_portal_state. getMaintenanceItemsForVehicle and getItemRowCount write
     * the first two constants straight into their SQL as the open set, so changing a value changes
     * which rows those queries return.
     */
    public static final Integer PORTAL_STATE_PENDING = 0;
    public static final Integer PORTAL_STATE_SENT = 1;
    public static final Integer PORTAL_STATE_DONE = 2;

    public Integer getRepairInspectionId() {
        return repairInspectionId;
    }

    public Integer getVehicleId() {
        return vehicleId;
    }

    /**
     * The setters only change the in-memory value; the stored row changes only when storeRow runs.
     */
    public void setCommentBy(String commentBy) {
        this.commentBy = commentBy;
    }

    public void setCommentDate(String commentDate) {
        this.commentDate = commentDate;
    }

    public void setCommentNote(String commentNote) {
        this.commentNote = commentNote;
    }

    public void setCriteriaOutcomeCode(Integer criteriaOutcomeCode) {
        this.criteriaOutcomeCode = criteriaOutcomeCode;
    }

    public void setInspId(Integer inspId) {
        this.inspId = inspId;
    }

    public void setInspTemplateId(Integer inspTemplateId) {
        this.inspTemplateId = inspTemplateId;
    }

    public void setInspTemplateName(String inspTemplateName) {
        this.inspTemplateName = inspTemplateName;
    }

    public void setItemId(Integer itemId) {
        this.itemId = itemId;
    }

    public void setPictureUrls(String pictureUrls) {
        this.pictureUrls = pictureUrls;
    }

    public void setVideoUrls(String videoUrls) {
        this.videoUrls = videoUrls;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setItemNotes(String itemNotes) {
        this.itemNotes = itemNotes;
    }

    public void setItemObservedValue(String itemObservedValue) {
        this.itemObservedValue = itemObservedValue;
    }

    public void setPortalState(Integer portalState) {
        this.portalState = portalState;
    }

    public void setItemTimestamp(String itemTimestamp) {
        this.itemTimestamp = itemTimestamp;
    }

    public void setLastUpdateTs(String lastUpdateTs) {
        this.lastUpdateTs = lastUpdateTs;
    }

    public void setLocationId(Integer locationId) {
        this.locationId = locationId;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setRequestId(Integer requestId) {
        this.requestId = requestId;
    }

    public void setRepairInspectionBy(String repairInspectionBy) {
        this.repairInspectionBy = repairInspectionBy;
    }

    public void setRepairInspectionComment(String repairInspectionComment) {
        this.repairInspectionComment = repairInspectionComment;
    }

    public void setRepairInspectionDate(String repairInspectionDate) {
        this.repairInspectionDate = repairInspectionDate;
    }

    public void setRepairInspectionId(Integer repairInspectionId) {
        this.repairInspectionId = repairInspectionId;
    }

    public void setVehicleId(Integer vehicleId) {
        this.vehicleId = vehicleId;
    }

    /**
     * Writes this item as one row keyed by its maintenance request id. Nothing is written, and
     * false is returned, when the handle is null, closed or read-only, or when requestId is null
     * or not above zero. The outcome and requestId are logged in every case.
     */
    public Boolean storeRow() {
        boolean storeSuccess = false;

        if (database != null && database.isOpen() && !database.isReadOnly()) {
            try {
                // The request id is the key the update path below matches on, so an item without a
                // positive one is never stored.
                if (requestId != null && requestId > 0) {
                    ContentValues content = new ContentValues();
                    content.put(FIELD_MAINTENANCE_REQUEST_ID, requestId);
                    content.put(FIELD_VEHICLE_ID, vehicleId);
                    content.put(FIELD_ITEM_ID, itemId);
                    content.put(FIELD_ITEM_NAME, itemName);
                    content.put(FIELD_ITEM_OBSERVED_VAL, itemObservedValue);
                    content.put(FIELD_ITEM_TIMESTAMP, itemTimestamp);
                    content.put(FIELD_ITEM_NOTES, itemNotes);
                    content.put(FIELD_INSP_TEMPLATE_NAME, inspTemplateName);
                    content.put(FIELD_INSP_ID, inspId);
                    content.put(FIELD_CRITERIA_OUTCOME_CODE, criteriaOutcomeCode);
                    content.put(FIELD_LOCATION_NAME, locationName);
                    content.put(FIELD_LOCATION_ID, locationId);
                    content.put(FIELD_INSP_TEMPLATE_ID, inspTemplateId);
                    content.put(FIELD_LAST_UPDATE_TS, lastUpdateTs);
                    content.put(FIELD_PORTAL_STATE, portalState);
                    content.put(FIELD_PICTURE_URLS, pictureUrls);
                    content.put(FIELD_VIDEO_URLS, videoUrls);
                    content.put(FIELD_COMMENT_BY, commentBy);
                    content.put(FIELD_COMMENT_DATE, commentDate);
                    content.put(FIELD_COMMENT_NOTE, commentNote);
                    content.put(FIELD_REPAIR_INSPECTION_BY, repairInspectionBy);
                    content.put(FIELD_REPAIR_INSPECTION_COMMENT, repairInspectionComment);
                    content.put(FIELD_REPAIR_INSPECTION_DATE, repairInspectionDate);
                    content.put(FIELD_REPAIR_INSPECTION_ID, repairInspectionId);

                    // With CONFLICT_IGNORE, a constraint clash returns -1 rather than throwing,
                    // and that -1 is taken to mean the row already exists.
                    long row = database.insertWithOnConflict(TABLE_VEHICLE_MAINTENANCE_ITEMS, null,
                            content, SQLiteDatabase.CONFLICT_IGNORE);
                    if (row == -1) { //existed already
                        // do update
                        long recordsAffected = database.update(TABLE_VEHICLE_MAINTENANCE_ITEMS,
                                content, FIELD_MAINTENANCE_REQUEST_ID + "=" + requestId, null);
                        // If zero rows are updated, the insert returned -1 without a row for this
                        // request id to update, so the store is reported as failed and a warning
                        // is logged.
                        if (recordsAffected > 0) {
                            storeSuccess = true;
                        } else {
                            Logger.logWarning(TAG + " VehicleMaintenanceItems", "Unable to update maintenanceItems");
                        }
                    } else{
                        storeSuccess = true;
                    }
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(TAG + " VehicleMaintenanceItems storeRow", ex.getMessage());
            }
        } else {
            storeSuccess = false;
        }

        // The log runs after both the success and failure paths, including when requestId was null
        // or not positive and no write was tried.
        Logger.logStoreResult(TAG + " VehicleMaintenanceItems", storeSuccess, requestId);

        return storeSuccess;
    }

    public String getCommentBy() {
        return commentBy;
    }

    public String getCommentDate() {
        return commentDate;
    }

    public String getCommentNote() {
        return commentNote;
    }

    public Integer getInspId() {
        return inspId;
    }

    public Integer getInspTemplateId() {
        return inspTemplateId;
    }

    public String getInspTemplateName() {
        return inspTemplateName;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemNotes() {
        return itemNotes;
    }

    public String getItemObservedValue() {
        return itemObservedValue;
    }

    public Integer getPortalState() {
        return portalState;
    }

    public String getItemTimestamp() {
        return itemTimestamp;
    }

    public String getLastUpdateTs() {
        return lastUpdateTs;
    }

    public String getLocationName() {
        return locationName;
    }

    public Integer getRequestId() {
        return requestId;
    }

    public String getPictureUrls(){
        return pictureUrls;
    }

    public String getVideoUrls(){
        return videoUrls;
    }

    public String getRepairInspectionBy() {
        return repairInspectionBy;
    }

    public String getRepairInspectionComment() {
        return repairInspectionComment;
    }

    public String getRepairInspectionDate() {
        return repairInspectionDate;
    }
}
