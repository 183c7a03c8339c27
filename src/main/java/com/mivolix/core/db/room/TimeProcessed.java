package com.mivolix.core.db.room;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * When a sync of the given type last ran (table timeProcessed, one row per type).
 */
@Entity(tableName = "timeProcessed", indices = {@Index(value = {"type"}, unique = true)})
public class TimeProcessed {
    @PrimaryKey(autoGenerate = true)
    public Integer id;

    public int type;

    public Long time;

    public void setType(int type) {
        this.type = type;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
