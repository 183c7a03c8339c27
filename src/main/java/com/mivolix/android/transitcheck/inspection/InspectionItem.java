/*
 * Represents one row of the inspection_items table as a mutable object that is matched by the
 * three columns _id, item_id and inspection_order. The second constructor inserts the row straight
 * away. The setters then update one or two columns of that same row through the instance's
 * database. getFirstItem, getItemAt and getNext point the same instance at a different row by
 * overwriting every field from a query, and createJson turns the current fields into an upper-case
 * keyed JSON object. The static helpers delete rows or read the largest order or outcome, and the
 * reads go through the AppReve backup database rather than an instance's handle.
 */
package com.mivolix.android.transitcheck.inspection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.utils.InspectionNoteFormatter;

import app.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * One instance is reused as a cursor over an inspection's items, because each loader replaces all
 * fields in place; callers holding the instance see the new row after a load.
 */
public class InspectionItem
{
    /**
     * May be null; the insert and update paths check null, open and read-only state first, but the
     * loaders call rawQuery on it directly, so a null handle there becomes a caught exception.
     */
    private final SQLiteDatabase database;

    /**
     * Value of the _id column, shared by every item of one inspection; -1 marks an instance not
     * yet loaded or a write that failed.
     */
    private Long id;
    private Integer itemId;
    private Integer inspectionOrder;
    /**
     * Text form of the item JSON as stored in item_json; kept alongside the parsed jsonObject by
     * the constructors and loaders, never by the setters.
     */
    private String json;
    private JSONObject jsonObject;
    public static final String LOG_TAG = "f";

    /**
     * Epoch milliseconds set by setValue or read back from completed_timestamp; null until one of
     * those runs, which createJson cannot handle.
     */
    private Long completedTimestamp;
    private String value;
    private String notes;
    private String extra;
    private Integer outcome;
    /**
     * Boxed so a location that was never set stays null and is left out of createJson's output.
     */
    private Double latitude;
    private Double longitude;

    public static final Integer ORDER_START = 1;
    /**
     * Derived from ORDER_START, so it equals 2.
     */
    public static final Integer ORDER_SECOND = ORDER_START + 1;

    /**
     * Flag codes in the item's FLAGS: the repair flag and the extra-screen flag.
     */
    public static final int REPAIR_FLAG_INDEX = 1;
    public static final int EXTRA_FLAG_INDEX = 2;

    /**
     * Non-static inner class, so it can only be created with an enclosing InspectionItem; the
     * update methods throw it and catch it at once, and only the inserting constructor lets it
     * escape.
     */
    public class ItemException extends Exception
    {
        public ItemException(String message)
        {
            super(message);
        }
    };


    /**
     * Writes item_outcome_code for the row matched by all three key fields. Unlike the other
     * update methods it leaves id untouched on failure, so later writes still target the same row.
     */
    private void updateOutcome()
    {
        Long tLong = 0L;
        // Built before any database check, so a null id, itemId or inspectionOrder throws here,
        // outside the try.
        String selection = "_id=" + id.toString() + " and " +
        "item_id=" + itemId.toString() + " and " +
        "inspection_order=" + inspectionOrder.toString();

        // completedTimestamp may still be null here, for example when setOutcome is called before
        // setValue or a load; string concatenation then logs it as null.
        Log.d("updateValue", "Value: " + value + "\nTimestamp: " + completedTimestamp);

        // A null, closed or read-only database skips the write without reporting a failure.
        if (database != null && database.isOpen()) {
            if (!database.isReadOnly()) {
                try {
                    ContentValues values = new ContentValues();

                    values.put("item_outcome_code", outcome);

                    tLong = (long)database.update(
                        "inspection_items", values,
                        selection,
                        null
                    );

                    // update returns the number of rows changed, so zero means no row had this
                    // key; turning it into an exception sends it through the same crash logging as
                    // a database error.
                    if (tLong < 1) {
                        throw new ItemException("Unable to update item: " + outcome.toString());
                    }

                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    Logger.logFatal(LOG_TAG + " InspectionItem updateOutcome", ex.getMessage());
                }
            }
        }

        // Runs on every path, success or failure, with the current id.
        Logger.logError(
            LOG_TAG + " InspectionItem updateOutcome",
            ((id != null) ? id.toString():"")
        );
    }


    /**
     * Stores completed_timestamp and item_value together for this row. On failure id becomes -1,
     * so any later update from this instance selects _id=-1 instead of its real row.
     */
    private void updateValue()
    {
        Long tLong = 0L;
        String selection = "_id=" + id.toString() + " and " +
            "item_id=" + itemId.toString() + " and " +
            "inspection_order=" + inspectionOrder.toString();

        // Calls toString on the timestamp, so it depends on setValue having set completedTimestamp
        // first; that is the only caller shown.
        Log.d("updateValue", "Value: " + value + "\nTimestamp: " + completedTimestamp.toString());

        if (database != null && database.isOpen()) {

            if (!database.isReadOnly()) {
                try {
                    ContentValues values = new ContentValues();

                    // Stored as the decimal text of the millisecond count, for example 1234567
                    // becomes "1234567".
                    values.put("completed_timestamp", completedTimestamp.toString());
                    values.put("item_value", value);

                    tLong = (long)database.update(
                        "inspection_items", values,
                        selection,
                        null
                    );

                    if (tLong < 1) {
                        throw new ItemException("Unable to update item: " + value);
                    }

                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    Logger.logFatal(LOG_TAG + " InspectionItem updateValue", ex.getMessage());
                    id = -1L;
                }

            }
        }

        Logger.logError(
            LOG_TAG + " InspectionItem updateValue",
            ((id != null) ? id.toString():"")
        );
    }


    /**
     * Inserts the row with notes and extra as empty strings and leaves value, timestamp, outcome
     * and location to the column defaults. insertWithOnConflict returns -1 when no row is written,
     * which includes a conflict that CONFLICT_IGNORE skips, so such an insert reports false.
     */
    private boolean addItem()
    {
        boolean added = false;

        if (database != null && database.isOpen()) {

            if (!database.isReadOnly()) {
                try {
                    ContentValues localContentValues = new ContentValues();
                    localContentValues.put("_id", id);
                    localContentValues.put("item_id", itemId);
                    localContentValues.put("inspection_order", inspectionOrder);
                    localContentValues.put("item_json", json);
                    localContentValues.put("item_notes", "");
                    localContentValues.put("item_extra", "");

                    long rowId = database.insertWithOnConflict(
                        "inspection_items", null,
                        localContentValues,
                        SQLiteDatabase.CONFLICT_IGNORE
                    );
                    if (rowId >= 0L) {
                        added = true;
                    }

                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    Logger.logFatal(LOG_TAG + " InspectionItem addItem", ex.getMessage());
                    id = -1L;
                }
            } else {
                // A read-only database is treated as success even though nothing is written.
                added = true;
            }
        } else {
            // An unavailable database counts as success, like a read-only one
            added = true;
        }

        // Logs the outcome together with id, or null when id itself is null.
        Logger.logStoreResultText(
            LOG_TAG + " InspectionItem addItem", added,
            ((id != null) ? id.toString():null)
        );
        return added;
    }


    /**
     * Builds an empty placeholder without touching the database; a loader such as getItemAt or
     * getNext must run before the setters, because with the -1 keys their updates match no row.
     */
    public InspectionItem(SQLiteDatabase db)
    {
        this.completedTimestamp = null;
        this.value = null;
        this.outcome = null;
        this.latitude = null;
        this.longitude = null;

        this.database = db;
        this.id = -1L;
        this.itemId = -1;
        this.inspectionOrder = -1;
        this.json = "";
        this.jsonObject = new JSONObject();
        this.notes = "";
        this.extra = "";
    }


    /**
     * Creates the item and inserts its row at once, so the object only exists if the insert
     * succeeded or the database could not be written. itemJson must be non-null because toString
     * is called on it; jsonObject keeps the caller's object while json holds a text snapshot.
     */
    public InspectionItem(
        SQLiteDatabase db,
        Long id,
        Integer itemId,
        Integer inspectionOrder,
        JSONObject itemJson
    ) throws ItemException
    {
        this.completedTimestamp = null;
        this.value = null;
        this.outcome = null;
        this.latitude = null;
        this.longitude = null;

        this.database = db;
        this.id = id;
        this.itemId = itemId;
        this.inspectionOrder = inspectionOrder;
        this.json = itemJson.toString();
        this.jsonObject = itemJson;
        this.notes = "";
        this.extra = "";

        // addItem also returns true for a null, closed or read-only database, so this exception is
        // raised only when an insert was tried and failed.
        if (!addItem()) {
            throw new ItemException("Cannot add item: " + itemId.toString());
        }
    }


    /**
     * Deletes every row in the table. delete returns a count, so an empty table still gives true;
     * only an exception gives false.
     */
    public static boolean clearAll(SQLiteDatabase db)
    {
        Long tLong = 0L;
        try {
            tLong = (long)db.delete(
                "inspection_items",
                null, null
            );
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(LOG_TAG + " InspectionItem clearAll", ex.getMessage());
            tLong = -1L;
        }

        // The catch sets -1 so that the check below tells a thrown exception apart from zero
        // deleted rows.
        return tLong >= 0;
    }


    /**
     * Deletes rows for one inspection and order whatever their item_id, and returns true even when
     * none matched. Being static synchronized, it shares the class lock with the other static
     * synchronized helpers.
     */
    public static synchronized boolean deleteItem(
        SQLiteDatabase db,
        Long id,
        Integer inspectionOrder
    )
    {
        String selection = "_id=" + id.toString() + " and inspection_order=" + inspectionOrder.toString();
        Long tLong = 0L;

        try {
            tLong = (long)db.delete(
                "inspection_items",
                selection,
                null
            );
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(LOG_TAG + " InspectionItem deleteItem", ex.getMessage());
            tLong = -1L;
        }

        return tLong >= 0;
    }


    /**
     * Deletes every item of one inspection. Unlike the other delete helpers it reports false both
     * on an exception and when no row was deleted.
     */
    public static boolean deleteItems(SQLiteDatabase db, Long id)
    {
        String selection = "_id=" + id.toString() + ";";
        Long tLong = 0L;

        try {
            tLong = (long)db.delete(
                "inspection_items",
                selection,
                null
            );
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(LOG_TAG + " InspectionItem deleteItems", ex.getMessage());
            tLong = 0L;
        }

        return tLong > 0;
    }


    /**
     * Formats epoch milliseconds as a 14-digit yyyyMMddHHmmss string in the default time zone of
     * the calendar. Locale.US keeps the digits ASCII.
     */
    public static String formatTimestamp(long ts)
    {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(ts);

        return df.format(cal.getTime());
    }


    /**
     * Returns the highest outcome code among the inspection's items, read from the AppReve backup
     * database and not from any instance's handle. MAX always yields one row, so with no items the
     * column is NULL; -1 is returned only when the backup database is closed or the query throws
     * before getInt.
     */
    public static synchronized Integer getInspectionResult(
        Long id
    )
    {
        String query = "select MAX(item_outcome_code) as result from inspection_items where _id=" +
            id.toString() + ";";
        Cursor c = null;
        int result = -1;

        SQLiteDatabase bdb = AppReve.getInstance().getBackupDatabase();

        if (bdb.isOpen()) {

            try {
                c = bdb.rawQuery(query, null);
                if (c != null && !c.isClosed() && c.getCount() > 0) {
                    c.moveToFirst();
                    result = c.getInt(c.getColumnIndex("result"));
                }

            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(LOG_TAG + " InspectionItem getInspectionResult", ex.getMessage());
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return result;
    }


    /**
     * Returns the largest inspection_order for an inspection from the backup database, or 0 when
     * the query throws. Unlike getInspectionResult it does not check isOpen first.
     */
    public static synchronized int getMaxOrder(Long id)
    {
        SQLiteDatabase bdb = AppReve.getInstance().getBackupDatabase();
        String query = "select MAX(inspection_order) as cnt from inspection_items where _id=" +
            id.toString();
        int cnt = 0;
        Cursor c = null;

        try {
            c = bdb.rawQuery(query, null);
            if (c != null && !c.isClosed() && c.getCount() > 0) {

                c.moveToFirst();
                cnt = c.getInt(c.getColumnIndex("cnt"));

            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            // Logs under the name getSize rather than the method name.
            Logger.logFatal(LOG_TAG + " InspectionItem getSize", ex.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return cnt;
    }


    /**
     * Tells whether currentItem sits at the lowest order of inspection id. Only the first row of
     * the ascending query is checked, against currentItem's order and id; item_id is not compared.
     * For rows at orders 1, 2, 3, an item at order 1 with the same id gives true, and one at order
     * 2 gives false.
     */
    public static synchronized Boolean isInspectionFirstItem(Long id, InspectionItem currentItem)
    {
        SQLiteDatabase bdb = AppReve.getInstance().getBackupDatabase();
        Boolean isFirst = false;
        int inspectionOrder = 0;
        long itemId;
        String query = "select _id as ID, item_id as item, inspection_order as order_no from inspection_items where _id=" +
            id.toString() + " order by inspection_order asc;";
        Cursor c = null;

        try {
            c = bdb.rawQuery(query, null);
            if (c != null && !c.isClosed() && c.getCount() > 0) {
                inspectionOrder = currentItem.getInspectionOrder();

                c.moveToFirst();
                // Holds the _id column despite its name; because the query filters on _id, this
                // equals the id argument whenever a row is found.
                itemId = c.getLong(c.getColumnIndex("ID"));

                if (
                    inspectionOrder == c.getInt(c.getColumnIndex("order_no")) &&
                    currentItem.getId() == itemId
                ) {
                    isFirst = true;
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(LOG_TAG + " InspectionItem isInspectionFirstItem", ex.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return isFirst;
    }


    /**
     * Writes item_notes for this row using the same checks as the other updates, and sets id to -1
     * when the write fails. The note text is logged before the write is tried.
     */
    private void updateNote()
    {
        String selection = "_id=" + id.toString() + " and " +
            "item_id=" + itemId.toString() + " and " +
            "inspection_order=" + inspectionOrder.toString();
        Long tLong = 0L;

        Logger.logError(LOG_TAG + " updateNote", notes);

        if (this.database != null && database.isOpen()) {
            if (!database.isReadOnly()) {
                try {
                    ContentValues values = new ContentValues();

                    values.put("item_notes", notes);

                    tLong = (long)database.update(
                        "inspection_items", values,
                        selection,
                        null
                    );

                    if (tLong < 1) {
                        throw new ItemException("Unable to update item: " + notes);
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    Logger.logFatal(LOG_TAG + " InspectionItem updateNote", ex.getMessage());
                    id = -1L;
                }
            }
        }

        Logger.logError(
            LOG_TAG + "updateNote",
            ((id != null) ? id.toString():"")
        );
    }


    /**
     * Builds the export object from the current fields. A null completedTimestamp fails on
     * unboxing in formatTimestamp, and a missing LOCATION_ID fails in get; both are caught and
     * make the result null. With Android's JSONObject, putting a null value removes the key, so an
     * unset value, outcome or location is simply absent.
     */
    public synchronized JSONObject createJson()
    {
        JSONObject localJsonObject, jsonObject_out;

        jsonObject_out = null;

        try
        {
            jsonObject_out = new JSONObject();

            // The key literals are upper-cased, so "inspection_order" is written as
            // INSPECTION_ORDER.
            jsonObject_out.put("inspection_order".toUpperCase(Locale.US), inspectionOrder.toString());
            jsonObject_out.put(
                "ITEM_RECORDED_TIMESTAMP".toUpperCase(Locale.US),
                formatTimestamp(completedTimestamp)
            );
            jsonObject_out.put("ITEM_OBSERVED_VALUE".toUpperCase(Locale.US), value);
            jsonObject_out.put("item_outcome_code".toUpperCase(Locale.US), outcome);
            jsonObject_out.put("ITEM_COORDINATE_LATITUDE", latitude);
            jsonObject_out.put("ITEM_COORDINATE_LONGITUDE", longitude);
            jsonObject_out.put("ITEM_ID", itemId);
            jsonObject_out.put("LOCATION_ID", jsonObject.get("LOCATION_ID"));

            localJsonObject = new JSONObject();

            // extra must be empty or JSON object text, because the JSONObject constructor throws
            // otherwise and the whole result becomes null.
            if (extra.length() > 0) {
                localJsonObject = new JSONObject(extra);
                InspectionNoteFormatter formatter = new InspectionNoteFormatter(localJsonObject, notes);
                // Replaces the notes field itself, not a copy, so a second call formats the
                // already formatted notes again. The new text is not written to the database.
                notes = formatter.format();
            }

            jsonObject_out.put("item_notes".toUpperCase(Locale.US), notes);
            jsonObject_out.put("ITEM_OPTIONAL_DATA", localJsonObject);

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(LOG_TAG + " InspectionItem createJson", ex.getMessage());
            jsonObject_out = null;
        }

        return jsonObject_out;
    }


    /**
     * Loads the lowest-order row of inspection id into this instance and returns its parsed JSON.
     * With no rows the fields are left as they were and the current jsonObject is returned, not
     * null; an exception sets jsonObject to null.
     */
    public synchronized JSONObject getFirstItem(Long id)
    {
        String query = "select _id as ID, " +
            "item_id as item, " +
            "inspection_order as item_order, " +
            "item_json as json, " +
            "completed_timestamp as ts, " +
            "item_value as val, " +
            "item_outcome_code as outcome, " +
            "item_extra as extra, " +
            "item_latitude as lat, " +
            "item_longitude as lon, " +
            "item_notes as note " +
        "from inspection_items where _id=" + id.toString() + " order by item_order asc;";

        Cursor c = null;

        try {
            c = database.rawQuery(query, null);
            if (c != null && !c.isClosed() && c.getCount() > 0) {
                c.moveToFirst();

                // The parameter id shadows the field, hence this.id for the field.
                this.id = c.getLong(c.getColumnIndex("ID"));
                itemId = c.getInt(c.getColumnIndex("item"));
                inspectionOrder = c.getInt(c.getColumnIndex("item_order"));
                json = c.getString(c.getColumnIndex("json"));
                completedTimestamp = c.getLong(c.getColumnIndex("ts"));
                value = c.getString(c.getColumnIndex("val"));
                outcome = c.getInt(c.getColumnIndex("outcome"));
                notes = c.getString(c.getColumnIndex("note"));
                extra = c.getString(c.getColumnIndex("extra"));
                latitude = c.getDouble(c.getColumnIndex("lat"));
                longitude = c.getDouble(c.getColumnIndex("lon"));
                jsonObject = new JSONObject(json);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(LOG_TAG + " InspectionItem getFirstItem", ex.getMessage());
            jsonObject = null;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return jsonObject;
    }


    public synchronized Long getId()
    {
        return id;
    }


    /**
     * Loads the row with exactly this order into this instance. Unlike getFirstItem, a missing row
     * sets jsonObject to null, while the other fields keep their previous values.
     */
    public synchronized JSONObject getItemAt(Long id, Integer itemOrder)
    {
        String query = "select _id as ID, " +
            "item_id as item, " +
            "inspection_order as item_order, " +
            "item_json as json, " +
            "completed_timestamp as ts, " +
            "item_value as val, " +
            "item_latitude as lat, " +
            "item_longitude as lon, " +
            "item_outcome_code as out, " +
            "item_extra as extra, " +
            "item_notes as note " +
        "from inspection_items where _id=" + id.toString() +
        " and inspection_order=" + itemOrder.toString() + ";";

        Cursor c = null;

        try {
            c = database.rawQuery(query, null);
            if (c != null && !c.isClosed() && c.getCount() > 0) {
                c.moveToFirst();

                this.id = c.getLong(c.getColumnIndex("ID"));
                itemId = c.getInt(c.getColumnIndex("item"));
                inspectionOrder = c.getInt(c.getColumnIndex("item_order"));
                json = c.getString(c.getColumnIndex("json"));
                completedTimestamp = c.getLong(c.getColumnIndex("ts"));
                value = c.getString(c.getColumnIndex("val"));
                notes = c.getString(c.getColumnIndex("note"));
                outcome = c.getInt(c.getColumnIndex("out"));
                latitude = c.getDouble(c.getColumnIndex("lat"));
                longitude = c.getDouble(c.getColumnIndex("lon"));
                extra = c.getString(c.getColumnIndex("extra"));
                jsonObject =  new JSONObject(json);
            } else {
                jsonObject = null;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(LOG_TAG + " InspectionItem getItemAt", ex.getMessage());
            jsonObject = null;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return jsonObject;
    }


    public String getExtra()
    {
        return extra;
    }


    public synchronized Integer getItemId()
    {
        return itemId;
    }


    public synchronized JSONObject getJsonObject()
    {
        return jsonObject;
    }


    /**
     * Moves this instance to the next existing order after the current one; >= skips gaps, so from
     * order 3 with rows at 3, 5 and 6 it loads 5. With nothing left it returns null and leaves
     * every field, including jsonObject, unchanged.
     */
    public synchronized JSONObject getNext(Long id)
    {
        // For an unloaded instance inspectionOrder is -1, so the search starts at 0 and finds the
        // first row.
        Integer nextOrder = inspectionOrder + 1;

        String query = "select _id as ID, " +
            "item_id as item, " +
            "inspection_order as item_order, " +
            "item_json as json, " +
            "completed_timestamp as ts, " +
            "item_value as val, " +
            "item_outcome_code as out, " +
            "item_latitude as lat, " +
            "item_longitude as lon, " +
            "item_extra as extra, " +
            "item_notes as note " +
        "from inspection_items " +
        "where _id=" + id.toString() +
        " and inspection_order>=" + nextOrder.toString() +
        " order by item_order asc;";

        JSONObject localJsonObject = null;
        Cursor c = null;

        try {
            c = this.database.rawQuery(query, null);
            if (c != null && !c.isClosed() && c.getCount() > 0) {
                c.moveToFirst();

                this.id = c.getLong(c.getColumnIndex("ID"));
                itemId = c.getInt(c.getColumnIndex("item"));
                inspectionOrder = c.getInt(c.getColumnIndex("item_order"));
                json = c.getString(c.getColumnIndex("json"));
                completedTimestamp = c.getLong(c.getColumnIndex("ts"));
                value = c.getString(c.getColumnIndex("val"));
                outcome = c.getInt(c.getColumnIndex("out"));
                notes = c.getString(c.getColumnIndex("note"));
                extra = c.getString(c.getColumnIndex("extra"));
                latitude = c.getDouble(c.getColumnIndex("lat"));
                longitude = c.getDouble(c.getColumnIndex("lon"));

                jsonObject = new JSONObject(json);
                localJsonObject = jsonObject;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(LOG_TAG + " InspectionItem getNext", ex.getMessage());
            localJsonObject = null;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return localJsonObject;
    }


    public String getNotes()
    {
        return notes;
    }


    public synchronized Integer getInspectionOrder()
    {
        return inspectionOrder;
    }


    public synchronized Integer getOutcome()
    {
        return outcome;
    }


    public synchronized String getValue()
    {
        return value;
    }


    /**
     * updateNote catches its own database errors, so this catch only sees what escapes it, such as
     * an exception while its selection is built.
     */
    public synchronized void setNote(String note)
    {
        notes = note;

        try {
            updateNote();
        } catch (Exception ex) {
            Logger.logWarning(
                LOG_TAG + " setNote",
                ex.getMessage()
            );
        }
    }


    /**
     * The field changes before the write, so the in-memory outcome stays set even if the update
     * fails.
     */
    public synchronized void setOutcome(Integer outcome)
    {
        this.outcome = outcome;
        updateOutcome();
    }


    /**
     * The timestamp is taken when the value is set, and both are persisted in a single update.
     */
    public synchronized void setValue(String val)
    {
        value = val;
        completedTimestamp = System.currentTimeMillis();
        updateValue();
    }


    /**
     * Sets extra and writes item_extra for this row. createJson later parses a non-empty extra as
     * a JSON object, so only empty or object text should be stored. A failed write resets id to
     * -1.
     */
    public void setExtra(String extra)
    {
        this.extra = extra;

        String  selection =
            "_id=" + id.toString() + " and " +
            "item_id=" + itemId.toString() + " and " +
            "inspection_order=" + inspectionOrder.toString();
        Long tLong = 0L;

        if (database != null && database.isOpen() && !database.isReadOnly()) {
            try {
                ContentValues values = new ContentValues();
                values.put("item_extra", this.extra);

                tLong = (long)database.update(
                    "inspection_items",
                    values,
                    selection,
                    null
                );

                if (tLong < 1) {
                    throw new ItemException("Unable to update item: " + this.extra);
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(LOG_TAG + " InspectionItem updateNote", ex.getMessage());
                id = -1L;
            }
        }

        Logger.logError(
            LOG_TAG + "updateItemExtra",
            ((id != null) ? id.toString():"")
        );
    }


    /**
     * Updates both coordinate columns in one statement after setting the fields, so the fields
     * keep the new values even if the write fails. On failure id becomes -1, as in the other
     * setters.
     */
    public void setLocation(double latitude, double longitude)
    {
        String selection =
            "_id=" + id.toString() + " and " +
            "item_id=" + itemId.toString() + " and " +
            "inspection_order=" + inspectionOrder.toString();
        Long tLong = 0L;

        this.latitude = latitude;
        this.longitude = longitude;

        if (database != null && database.isOpen() && !database.isReadOnly()) {
            try {
                ContentValues values = new ContentValues();
                values.put("item_latitude", latitude);
                values.put("item_longitude", longitude);

                tLong = (long)database.update(
                    "inspection_items",
                    values,
                    selection,
                    null
                );

                // Zero updated rows means the key matched nothing; the exception message carries
                // the notes text, not the coordinates.
                if (tLong < 1) {
                    throw new ItemException("Unable to update item: " + this.notes);
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(
                    LOG_TAG + " InspectionItem updateLocation", ex.getMessage());
                id = -1L;
            }
        }

        Logger.logError(
            LOG_TAG + " InspectionItem updateLocation",
            ((id != null) ? id.toString():"")
        );
    }
}
