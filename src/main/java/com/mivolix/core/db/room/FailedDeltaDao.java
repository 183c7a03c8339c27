/*
 * Defines the operations on DeltaRequest records: lookups by id, by type or by single id columns,
 * counts, inserts, updates, deletes and raw queries. AppDatabase_Impl returns one shared
 * FailedDeltaDaoImpl for it.
 */
package com.mivolix.core.db.room;

import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

public interface FailedDeltaDao {

    List<DeltaRequest> getAll();

    List<DeltaRequest> findAllByType(int type);

    DeltaRequest findById(int id);

    DeltaRequest findOldest(int type);

    DeltaRequest findLatest(int type);

    DeltaRequest findByTypeAndStaff(int type, int staffId);

    /**
     * Runs a caller-built SupportSQLiteQuery and returns its int result.
     */
    int executeRaw(SupportSQLiteQuery query);

    int countAll();

    int update(DeltaRequest failedDelta);

    int delete(DeltaRequest deletedElement);

    DeltaRequest findByVehicleId(int vehicleId);

    DeltaRequest findByTemplateId(int templateId);

    int updateAttempts(DeltaRequest failedDelta);

    DeltaRequest findByStaffId(int staffId);

    DeltaRequest findByImageId(int imageId);

    DeltaRequest findByFormTemplateId(int formTemplateId);

    DeltaRequest findByVehicleAndTemplateId(int vehicleId, int templateId);

    long insert(DeltaRequest failedDelta);

    int deleteAll();

}
