package com.mivolix.core.db.room;

/**
 * TimeProcessedDaoImpl implements this DAO, and AppDatabase_Impl creates one instance per database.
 */
public interface TimeProcessedDao {

    TimeProcessed findByType(int type);

    /**
     * Replaces the row of the same type (type is unique).
     */
    long insert(TimeProcessed timeProcessed);

    int deleteAll();
}
