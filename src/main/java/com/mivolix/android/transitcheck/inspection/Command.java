/*
 * Keeps one row of the commands table in memory and moves it to and from the database. Static
 * methods work on the table as a whole: they list rows by state, clear rows and set a row's state
 * and message. The id constructor calls load to fill the fields from an existing row, while insert
 * writes the current fields as a new row. The json field always holds the encrypted form, which
 * setJson produces and getJson reverses. The static methods lock on the class and insert locks on
 * the instance, so the two do not block each other.
 */
package com.mivolix.android.transitcheck.inspection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.util.Logger;
import app.util.XorCipher;
import com.mivolix.android.transitcheck.AppReve;

public class Command {
    private final static String TAG = "a";
    private final SQLiteDatabase database;

    /**
     * Every field starts null, and insert passes fields to ContentValues as they stand, so fields
     * that were never set are written as null.
     */
    private Long commandId = null;
    private Long queueId = null;
    private Integer state = null;
    private Integer verbCode = null;
    private Integer nounCode = null;
    private Integer adjCode = null;
    private String value = null;
    private String json = null;
    private String message = null;


    /**
     * Thrown only by the id constructor, when load reports no usable row.
     */
    public class CommandNotFoundException extends Exception {
        CommandNotFoundException(String message) {
            super(message);
        }
    }

    /**
     * Deletes every row whose command_state is 9 from the backup database returned by AppReve.
     */
    public static synchronized void clearCompleted() {
        AppReve.getInstance().getBackupDatabase().execSQL("delete from commands where command_state=9");
    }

    /**
     * A null where clause deletes all rows and returns how many were removed, so an empty table
     * still gives 0 and true; false comes only from a caught exception.
     */
    public static boolean clearAll(SQLiteDatabase db) {
        boolean isDeleted = false;
        try {
            int ret = db.delete("commands", null, null);
            isDeleted = ret >= 0;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " clearAll", e.toString());
        }
        return isDeleted;
    }

    /**
     * Returns null when no row matches or when the query throws before the array is made. Each id
     * found is read in full through the id constructor, which runs one more query per row.
     */
    public static synchronized Command[] loadCommands(Integer state) {
        SQLiteDatabase db = AppReve.getInstance().getBackupDatabase();
        Cursor cursor = null;
        Command[] commands = null;
        String query = "select _id from commands";

        if (state != null && state >= 0) {                                                          //if null or any negative value, no filtering selected for state
            // For example, state 9 gives "select _id from commands where command_state=9", and
            // state 0 also filters, while -1 or null keeps the unfiltered query.
            query = "select _id from commands where command_state=" + state.toString();
        }

        try {
            cursor = db.rawQuery(query, null);
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                commands = new Command[cursor.getCount()];
                int i = 0;
                cursor.moveToFirst();
                while (true) {
                    int id = cursor.getColumnIndex("_id");
                    long commandId = cursor.getLong(id);
                    commands[i] = new Command(AppReve.getInstance().getBackupDatabase(), commandId);
                    i++;
                    // Stops after the last row, so the loop fills exactly getCount entries.
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }

        return commands;
    }

    /**
     * Leaves every field null, ready for the setters and insert.
     */
    public Command(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Once this constructor returns, the fields hold the values of an existing row.
     */
    public Command(SQLiteDatabase database, Long commandId) throws CommandNotFoundException {
        this.database = database;
        this.commandId = commandId;
        if(!load()) {
            throw new CommandNotFoundException("Unable to load command; command likely does not exist");
        }
    }

    /**
     * Returns false for a null or negative id, for a missing row or when an exception is caught.
     * On success all nine fields are overwritten from the first row, including commandId itself.
     */
    private boolean load() {
        if (commandId == null || commandId < 0)
            return false;

        boolean isSuccess = false;
        Cursor cursor = null;
        String query = "select * from commands where _id=" + commandId.toString();

        try {
            cursor = database.rawQuery(query, null);
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int id1 = cursor.getColumnIndex("_id");
                commandId = cursor.getLong(id1);
                int id2 = cursor.getColumnIndex("command_queue_id");
                queueId = cursor.getLong(id2);
                int id3 = cursor.getColumnIndex("command_state");
                state = cursor.getInt(id3);
                int id4 = cursor.getColumnIndex("verb_code");
                verbCode = cursor.getInt(id4);
                int id5 = cursor.getColumnIndex("noun_code");
                nounCode = cursor.getInt(id5);
                int id6 = cursor.getColumnIndex("adj_code");
                adjCode = cursor.getInt(id6);
                int id7 = cursor.getColumnIndex("value");
                value = cursor.getString(id7);
                int id8 = cursor.getColumnIndex("json");
                json = cursor.getString(id8);
                int id9 = cursor.getColumnIndex("message");
                message = cursor.getString(id9);

                isSuccess = true;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }


        return isSuccess;
    }

    /**
     * commandId must be non-null, because toString is called on it. Writing _id with its own value
     * leaves the key unchanged. The result is true only when at least one row was updated.
     */
    public static synchronized boolean updateCommandState(SQLiteDatabase database, Long commandId, int commandState, String message) {
        String selection = "_id=" + commandId.toString();
        ContentValues values = new ContentValues();
        values.put("_id", commandId);
        values.put("command_state", commandState);
        values.put("message", message);

        int ret = database.update("commands", values, selection, null);
        boolean ok = ret > 0;
        Logger.logStoreResultText(TAG + " updateCommandState ", ok, commandId.toString());
        return ok;
    }

    public Integer getAdjCode() {
        return adjCode;
    }

    public Long getCommandId() {
        return commandId;
    }

    /**
     * Decrypts on every call, which reverses the encryption done by setJson or the encrypted value
     * read by load.
     */
    public String getJson() {
        // stored json is encrypted
        return XorCipher.decrypt(this.json);
    }

    public String getMessage() {
        return message;
    }

    public Integer getNounCode() {
        return nounCode;
    }

    public Long getQueueId() {
        return queueId;
    }

    public Integer getState() {
        return state;
    }

    public String getValue() {
        return value;
    }

    public Integer getVerbCode() {
        return verbCode;
    }

    public void setAdjCode(Integer adjCode) {
        this.adjCode = adjCode;
    }

    public void setCommandId(Long commandId) {
        this.commandId = commandId;
    }

    /**
     * Stores the encrypted text so that insert writes it unchanged. load copies the column
     * straight into this field, so it stays in the same form.
     */
    public void setJson(String json) {
        // json is stored encrypted
        this.json = XorCipher.encrypt(json);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNounCode(Integer nounCode) {
        this.nounCode = nounCode;
    }

    public void setQueueId(Long queueId) {
        this.queueId = queueId;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setVerbCode(Integer verbCode) {
        this.verbCode = verbCode;
    }

    /**
     * Returns the new row id, or -1 when the insert is ignored on conflict, fails or throws. The
     * commandId field is not set to the new id.
     */
    public synchronized long insert() {
        long newCommandId = -1;

        try {
            ContentValues values = new ContentValues();
            values.put("command_queue_id", queueId);
            values.put("command_state", state);
            values.put("verb_code", verbCode);
            values.put("noun_code", nounCode);
            values.put("adj_code", adjCode);
            values.put("value", value);
            values.put("json", json);
            values.put("message", message);
            newCommandId = database.insertWithOnConflict("commands", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
        }

        // Logs success only for ids above 0, and logs -1 in place of a null queueId.
        Logger.logStoreResult(TAG + "Command store", newCommandId > 0, queueId != null ? queueId.intValue() : -1);

        return newCommandId;
    }
}
