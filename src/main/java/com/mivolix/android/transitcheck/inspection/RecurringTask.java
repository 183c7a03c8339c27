/*
 * Keeps rows of the TasksRecurring SQLite table, each tying a queue id to a task id, a repeat
 * period and a millisecond timestamp. The public constructor writes its row at once. The static
 * lookups build instances through the private constructor and fill them from the first matching
 * row without writing anything. When a new row repeats the task id and period of an earlier one,
 * store() sets the period of the other rows with that pair to -1, so afterwards only rows carrying
 * the new queue id keep that pair. Static helpers clear the table or remove rows by task id, and
 * delete() removes this instance's rows by queue id.
 */
package com.mivolix.android.transitcheck.inspection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.Logger;

public class RecurringTask {
    private final static String TAG = RecurringTask.class.getSimpleName();
    private final SQLiteDatabase database;

    /**
     * Called only by the lookup methods, which fill the fields from a cursor; nothing is written
     * to the table.
     */
    private RecurringTask(SQLiteDatabase database)
    {
        this.database = database;
    }

    /**
     * The row is written during construction. If store() fails, the failure is only logged and the
     * caller still gets an instance holding the given values, with no return value or exception to
     * signal it.
     */
    public RecurringTask(SQLiteDatabase database, long queueId, int taskId, long period)
    {
        this.database = database;
        this.queueId = queueId;
        this.taskId = taskId;
        this.period = period;
        this.timestamp = System.currentTimeMillis();

        if (!this.store()) {
            Logger.logWarning(TAG + " TCRecurringTask", "Unable to store recurring task");
        }
    }

    /**
     * delete returns the number of removed rows, so the result is true whenever the call does not
     * throw, even on an empty table. It is false only after an exception, which is sent to
     * Crashlytics and logged.
     */
    public static boolean clearAll(SQLiteDatabase db) {
        boolean result = false;
        try {
            int status = db.delete("TasksRecurring", null, null);

            result = (status >= 0);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG + " clearAll", ex.getMessage());
        }

        return result;
    }

    public static boolean deleteByTaskId(SQLiteDatabase db, Integer taskId) {
        // The id is joined into the clause outside the try, so a null taskId throws
        // NullPointerException to the caller instead of returning false. A task id with no rows
        // still returns true, because 0 >= 0.
        final String WHERE_CLAUSE = "TASK_ID=" + taskId.toString();
        boolean result = false;
        try {
            int status = db.delete("TasksRecurring", WHERE_CLAUSE, null);

            result = (status >= 0);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG + " clearAllType", ex.getMessage());
        }

        return result;
    }

    private synchronized Long getQueueId() {
        return this.queueId;
    }

    private synchronized Integer getTaskId() {
        return this.taskId;
    }

    public synchronized Long getPeriod() {
        return this.period;
    }

    private void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    private synchronized void setQueueId(Long queueId) {
        this.queueId = queueId;
    }

    private synchronized void setPeriod(Long period) {
        this.period = period;
    }

    private synchronized void setTaskId(Integer taskId) {
        this.taskId = taskId;
    }

    /**
     * Returns whether the insert succeeded; the duplicate clean-up that follows can fail with only
     * a warning and does not change the result. A null taskId or period makes the lookup throw
     * while building its query, which the catch turns into false with nothing inserted.
     */
    private Boolean store()
    {
        boolean result = false;
        String idStr = null;

        try {
            ContentValues cv = new ContentValues();
            // The lookup runs before the insert, so it can only find a row written earlier, never
            // the one being added.
            RecurringTask dupTask = RecurringTask.getByTaskIdAndPeriod(this.database, this.taskId, this.period);

            cv.put("QUEUE_ID", this.queueId);
            cv.put("TASK_ID", this.taskId);
            cv.put("PERIOD", this.period);
            cv.put("DATETIME_STAMP", this.timestamp);

            // insert returns -1 on failure and the new row id otherwise.
            boolean inserted = (this.database.insert("TasksRecurring", null, cv) != -1);

            // Example: a stored row has QUEUE_ID 5, TASK_ID 7, PERIOD 60. Storing queue 9 for task
            // 7 and period 60 inserts the new row, then rewrites row 5 to PERIOD -1, so
            // getByTaskIdAndPeriod(7, 60) now returns queue 9. Every matching row other than queue
            // 9 is changed, not only the one the lookup returned.
            if (inserted && (dupTask != null)) {
                // Make sure we don't have a duplicate for a task ID.
                String whereClause = "TASK_ID=" + dupTask.getTaskId().toString() +
                                     " and PERIOD=" + dupTask.getPeriod().toString() +
                                     " and QUEUE_ID<>" + this.queueId.toString();

                // cv still holds this task's DATETIME_STAMP, so the matched rows take that value
                // along with PERIOD -1 and keep their own QUEUE_ID.
                cv.remove("QUEUE_ID");
                cv.put("PERIOD", "-1");

                if (this.database.update("TasksRecurring", cv, whereClause, null) <= 0) {
                    Logger.logWarningDetail(TAG + " storeRow TasksRecurring",
                                            "UNABLE TO UPDATE OVER WRITTEN RECURRING TASK",
                                            null);
                }
            }

            result = inserted;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG + " TCReccuringTask storeRow", ex.getMessage());
        }

        // queueId may be null here, so the log receives a null id string instead of the call
        // throwing.
        if (this.queueId != null) {
            idStr = this.queueId.toString();
        }

        Logger.logStoreResultText(TAG + " TCReccuringTask store", result, idStr);

        return result;
    }

    /**
     * Matches on queue id only, so every row sharing that id is removed. The clause is built
     * before the try, so a null queueId throws NullPointerException. Because a successful delete
     * sets queueId to null, a second call on the same instance throws too.
     */
    public Boolean delete()
    {
        final String WHERE_CLAUSE = "QUEUE_ID=" + this.queueId.toString();
        boolean result = false;
        try {
            int recCnt = this.database.delete("TasksRecurring", WHERE_CLAUSE, null);
            // Fields are cleared only when a row was actually removed; with no match, the instance
            // is left as it was and false is returned.
            if (recCnt > 0) {
                this.queueId = null;
                this.timestamp = null;

                result = true;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG + " TCReccuringTask delete", ex.getMessage());
        }

        return result;
    }

    /**
     * Returns null when no row has this task id or the query fails. With several rows, only the
     * first one the cursor yields is read, and the query sets no order. A null taskId throws while
     * the query is built, outside the try.
     */
    public static RecurringTask getByTaskId(SQLiteDatabase sqLiteDatabase, Integer taskId) {
        RecurringTask resTask = null;
        Cursor cursorReccurTasks = null; // NEED cursor for reccurring task

        String query = "select QUEUE_ID as ID, TASK_ID as tt, PERIOD as p, DATETIME_STAMP as d from TasksRecurring where TASK_ID=" + taskId.toString();
        try {
            cursorReccurTasks = sqLiteDatabase.rawQuery(query, null);
            if (cursorReccurTasks != null && !cursorReccurTasks.isClosed() && cursorReccurTasks.getCount() > 0) {
                resTask = new RecurringTask(sqLiteDatabase);
                cursorReccurTasks.moveToFirst();

                // Columns are read by the aliases given in the select, so renaming an alias needs
                // the matching change here.
                resTask.setQueueId(cursorReccurTasks.getLong(cursorReccurTasks.getColumnIndex("ID")));
                resTask.setTaskId(cursorReccurTasks.getInt(cursorReccurTasks.getColumnIndex("tt")));
                resTask.setPeriod(cursorReccurTasks.getLong(cursorReccurTasks.getColumnIndex("p")));
                resTask.setTimestamp(cursorReccurTasks.getLong(cursorReccurTasks.getColumnIndex("d")));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + "TCRecurring exists", e.getMessage());
        } finally {
            if (cursorReccurTasks != null && !cursorReccurTasks.isClosed())
                cursorReccurTasks.close();
        }

        return resTask;
    }

    /**
     * Same lookup as getByTaskId, narrowed by period; store() relies on it to find an earlier row
     * with the same pair. Null arguments throw while the query string is built.
     */
    private static RecurringTask getByTaskIdAndPeriod(SQLiteDatabase sqLiteDatabase, Integer taskId, Long period) {
        RecurringTask resTask = null;
        Cursor cursorReccurTasks = null; // NEED cursor for reccurring task

        String query = "select QUEUE_ID as ID, TASK_ID as tt, PERIOD as p, DATETIME_STAMP as d" +
                       " from TasksRecurring where TASK_ID=" + taskId.toString() +
                       " and PERIOD=" + period.toString();

        try {
            cursorReccurTasks = sqLiteDatabase.rawQuery(query, null);
            if (cursorReccurTasks != null && !cursorReccurTasks.isClosed() && cursorReccurTasks.getCount() > 0) {
                resTask = new RecurringTask(sqLiteDatabase);
                cursorReccurTasks.moveToFirst();

                resTask.setQueueId(cursorReccurTasks.getLong(cursorReccurTasks.getColumnIndex("ID")));
                resTask.setTaskId(cursorReccurTasks.getInt(cursorReccurTasks.getColumnIndex("tt")));
                resTask.setPeriod(cursorReccurTasks.getLong(cursorReccurTasks.getColumnIndex("p")));
                resTask.setTimestamp(cursorReccurTasks.getLong(cursorReccurTasks.getColumnIndex("d")));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG + " TCRecurring getAll", e.getMessage());
        } finally {
            if (cursorReccurTasks != null)
                cursorReccurTasks.close();
        }

        return resTask;
    }

    /**
     * All four stay null on instances from the private constructor until a lookup fills them.
     * timestamp holds milliseconds, either from System.currentTimeMillis or from the stored
     * DATETIME_STAMP.
     */
    private Long queueId = null;
    private Integer taskId = null;
    private Long period = null;
    private Long timestamp = null;
}
