package com.mivolix.core.db.room;

import androidx.room.RoomDatabase;

/**
 * Room implements this as AppDatabase_Impl, whose DAO getters each return one lazily created
 * instance.
 */
public abstract class AppDatabase extends RoomDatabase {
    public abstract FailedDeltaDao getFailedDeltaDao();
    public abstract TimeProcessedDao getTimeProcessedDao();
}
