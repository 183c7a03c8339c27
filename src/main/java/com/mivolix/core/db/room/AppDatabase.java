package com.mivolix.core.db.room;

import androidx.room.RoomDatabase;

/**
 * Room implements this as AppDatabase_Impl, whose DAO getters each return one lazily created
 * instance.
 */
public abstract class AppDatabase extends RoomDatabase {
    public abstract FailedDeltaDao getFailedDeltaDao();
    public abstract TimeProcessedDao getTimeProcessedDao();

    public TimeProcessedDao timeProcessedDao() { return getTimeProcessedDao(); }

    // The task tables cleared on re-init: pending failed deltas and the task run times.
    public FailedDeltaDao taskDao() { return getFailedDeltaDao(); }

    public TimeProcessedDao taskResultDao() { return getTimeProcessedDao(); }
}
