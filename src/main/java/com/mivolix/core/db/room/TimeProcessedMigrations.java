package com.mivolix.core.db.room;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class TimeProcessedMigrations {

    /**
     * Version 2 added the timeProcessed table.
     */
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `timeProcessed` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `type` INTEGER NOT NULL, `time` INTEGER)");
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_timeProcessed_type` ON `timeProcessed` (`type`)");
        }
    };
}
