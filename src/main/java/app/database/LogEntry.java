/*
 * Wraps one row of the LOGS SQLite table and provides static helpers that read, count and trim
 * that table. The public constructor writes the new row as soon as the object is built, while the
 * private constructor and setters fill objects for rows read back by getAll and getLast100. Each
 * object keeps the database it came from, and delete uses it to remove its own row by _id.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.Logger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * This class is the representation of a LogEntry
 * ================================
 * |Key| Data | Datatype          |
 * |id | id   | Long primary key  |
 * |2  | level| Integer           |
 * |3  | tag  | String            |
 * |4  | msg  | String            |
 * |5  | stack| String            |
 * |6  | insrt| Long              |
 */
public class LogEntry {

    /**
     * These fields mirror the LOGS columns. They stay null until set by the constructor or a
     * query, and delete sets them back to null.
     */
    private Long id = null;
    private Integer level = null;
    private String tag = null;
    private String message = null;
    private String stackTrace = null;
    private Long inserted = null;

    /**
     * The database that insert and delete run against.
     */
    private final SQLiteDatabase db;
    private static final String TAG = "e";

    /**
     * Used only for rows that already exist, so nothing is inserted here.
     */
    private LogEntry(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Inserts straight away. A failed insert is only logged, so the caller still gets an object
     * whose id stays null.
     */
    public LogEntry(SQLiteDatabase db, int level, String tag, String message, String stackTrace, long inserted) {
        this.db = db;
        this.level = level;
        this.tag = tag;
        this.message = message;
        this.stackTrace = stackTrace;
        this.inserted = inserted;

        if(!insert()) {
            Logger.logWarning(TAG + " TCLogger", "Unable to store log message");
        }
    }

    /**
     * Clear all logs except the most recent 1,000 records
     */
    public static void trimOldLogs(SQLiteDatabase db) {
        try {
            if (db.isOpen() && !db.isReadOnly()) {
                // In SQLite, LIMIT -1 means no limit, so the subquery selects every _id after the
                // 1,000 highest, and those rows are deleted.
                db.execSQL("DELETE FROM LOGS WHERE _id IN (SELECT _id FROM LOGS ORDER BY _id DESC LIMIT -1 OFFSET 1000)");
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG + " clearAllBut1000", ex.getMessage());
        }
    }

    /**
     * Get ALL LogEntry's from the local sql lite db
     */
    public static LogEntry[] getAll(SQLiteDatabase db) {

        // Stays null when the database is closed or read-only, when the table is empty, or when
        // the query throws. If it throws partway through, an array with null slots can be
        // returned.
        LogEntry[] entries = null;

        if(db.isOpen() && !db.isReadOnly()) {
            Cursor c = null;
            try {
                c = db.rawQuery("select _id as ID, Level as l, Tag as t, Message as m, StackTrace as s, Inserted as d from LOGS", null);

                if (c != null && !c.isClosed() && c.getCount() > 0) {
                    entries = new LogEntry[c.getCount()];
                    int entryCount = 0;
                    int idColumnIndex   = c.getColumnIndex("ID");
                    int levelColumnIndex= c.getColumnIndex("l");
                    int tagColumnIndex  = c.getColumnIndex("t");
                    int msgColumnIndex  = c.getColumnIndex("m");
                    int stackColumnIndex= c.getColumnIndex("s");
                    int dateColumnIndex = c.getColumnIndex("d");

                    // A do-while is valid here because the count check guarantees at least one
                    // row.
                    c.moveToFirst();
                    do {
                        entries[entryCount] = new LogEntry(db);
                        entries[entryCount].setId(c.getLong(idColumnIndex));
                        entries[entryCount].setLevel(c.getInt(levelColumnIndex));
                        entries[entryCount].setTag(c.getString(tagColumnIndex));
                        entries[entryCount].setMessage(c.getString(msgColumnIndex));
                        entries[entryCount].setStackTrace(c.getString(stackColumnIndex));
                        entries[entryCount].setInserted(c.getLong(dateColumnIndex));
                        entryCount++;
                    } while(c.moveToNext());
                }

            } catch(Exception ex){
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(TAG + " getAll", ex.getMessage());
            } finally {
                if(c != null) {
                    c.close();
                }
            }
        } else {
            Logger.logFatal(TAG + " get", "DB is closed or Read-Only.");
        }

        return entries;
    }

    /**
     * @return the number of log messages in the local db
     */
    public synchronized static int getLogCount(SQLiteDatabase db) {
        Cursor c = null;
        // -1 means the count could not be read, either because the database is closed or read-only
        // or because the query failed.
        int count = -1;

        if (db.isOpen() && !db.isReadOnly()) {
            try {
                c = db.rawQuery("SELECT COUNT(*) AS CNT FROM LOGS", null);
                int columnIndex = c.getColumnIndex("CNT");

                // COUNT(*) returns one row.
                if(c.getCount() == 1) {
                    c.moveToFirst();
                    count = c.getInt(columnIndex);
                }

            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(TAG + " getLogCount", ex.getMessage());
            } finally {
                if(c != null) {
                    c.close();
                }
            }
        }

        return count;
    }

    /**
     * @return the most recent 100 logs
     */
    public static LogEntry[] getLast100(SQLiteDatabase db) {

        LogEntry[] entries = null;

        if(db.isOpen() && !db.isReadOnly()) {
            Cursor c = null;
            try {
                // Rows come back newest first, ordered by _id, which grows with each insert.
                c = db.rawQuery("select _id as ID, Level as l, Tag as t, Message as m, StackTrace as s, Inserted as d from LOGS ORDER BY _id DESC LIMIT 100", null);

                if (c != null && !c.isClosed() && c.getCount() > 0) {
                    entries = new LogEntry[c.getCount()];
                    int entryCount = 0;
                    int idColumnIndex   = c.getColumnIndex("ID");
                    int levelColumnIndex= c.getColumnIndex("l");
                    int tagColumnIndex  = c.getColumnIndex("t");
                    int msgColumnIndex  = c.getColumnIndex("m");
                    int stackColumnIndex= c.getColumnIndex("s");
                    int dateColumnIndex = c.getColumnIndex("d");

                    c.moveToFirst();
                    do {
                        entries[entryCount] = new LogEntry(db);
                        entries[entryCount].setId(c.getLong(idColumnIndex));
                        entries[entryCount].setLevel(c.getInt(levelColumnIndex));
                        entries[entryCount].setTag(c.getString(tagColumnIndex));
                        entries[entryCount].setMessage(c.getString(msgColumnIndex));
                        entries[entryCount].setStackTrace(c.getString(stackColumnIndex));
                        entries[entryCount].setInserted(c.getLong(dateColumnIndex));
                        entryCount++;
                    } while(c.moveToNext());
                }

            } catch(Exception ex){
                FirebaseCrashlytics.getInstance().recordException(ex);
                Logger.logFatal(TAG + " getLast100", ex.getMessage());
            } finally {
                if(c != null) {
                    c.close();
                }
            }
        } else {
            Logger.logFatal(TAG + " get", "DB is closed or Read-Only.");
        }

        return entries;
    }

    private void setInserted(Long inserted) {
        this.inserted = inserted;
    }
    private synchronized void setId(Long id) {
        this.id = id;
    }
    private synchronized void setLevel(Integer level) {
        this.level = level;
    }
    private void setMessage(String message) {
        this.message = message;
    }
    private void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }
    private void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Insert an instance of logInfo to the database
     *
     * @return true if successfully inserted, else false
     */
    private Boolean insert() {

        boolean newJob = false;


        try {
            ContentValues values = new ContentValues();

            // Level, a non-empty tag and a non-empty message are required; if any is missing, the
            // method returns false and touches no database.
            if (this.level != null && this.tag != null && !this.tag.isEmpty() && this.message != null && !this.message.isEmpty()) {

                if(this.stackTrace == null) {
                    this.stackTrace = "";
                }

                values.put("Level", this.level);
                values.put("Tag", this.tag);
                values.put("Message", this.message);
                values.put("StackTrace", this.stackTrace);
                values.put("Inserted", this.inserted);

                if(this.db != null) {
                    // With CONFLICT_IGNORE, a conflicting or failed insert returns -1 instead of
                    // throwing. In that case id is left unset and the result is false.
                    long id = this.db.insertWithOnConflict("LOGS", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    if (-1 != id) {
                        this.id = id;
                        newJob = true;
                    }
                } else {
                    Logger.logWarning(TAG, "mDB is null -- check DBAdapter");
                }
            }
        } catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        return newJob;
    }

    /**
     * @return true if object successfully removed from the database
     */
    public Boolean delete() {
        // id must be non-null here, because it is dereferenced before the try block. It is set by
        // a successful insert or by the query methods.
        String where = "_id=" + this.id.toString();
        boolean success = false;

        try {
            // Returns false when no row had this _id. Fields are cleared only after a real delete.
            if (this.db.delete("LOGS", where, null) > 0) {
                this.id = null;
                this.level = null;
                this.tag = null;
                this.message = null;
                this.stackTrace = null;
                this.inserted = null;
                success = true;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG + " delete", ex.getMessage());
        }
        return success;
    }

    /**
     * Get methods
     */
    public Long getInserted() {
        return this.inserted;
    }
    /**
     * Getters and setters for level and id are synchronized on the instance; the others are not.
     */
    public synchronized Integer getLevel() { return this.level; }
    public String getMessage() { return this.message; }
    public String getStackTrace() { return this.stackTrace; }
    public String getTag() { return this.tag; }
}
