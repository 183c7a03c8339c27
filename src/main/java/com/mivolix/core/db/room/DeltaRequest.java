package com.mivolix.core.db.room;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * One failed delta item (table failedDeltas). Only the id column of its type is set, the others are -1.
 */
@Entity(tableName = "failedDeltas", indices = {@Index(value = {"type", "staff_id", "vehicle_id", "template_id", "image_id", "form_id"}, unique = true)})
public class DeltaRequest {
    @PrimaryKey(autoGenerate = true)
    public Integer id;

    public int type;

    @ColumnInfo(name = "staff_id")
    public int staffId;

    @ColumnInfo(name = "vehicle_id")
    public int vehicleId;

    @ColumnInfo(name = "template_id")
    public int templateId;

    @ColumnInfo(name = "image_id")
    public int imageId;

    @ColumnInfo(name = "form_id")
    public int formTemplateId;

    @ColumnInfo(name = "failed_attempts")
    public int attempts;
}
