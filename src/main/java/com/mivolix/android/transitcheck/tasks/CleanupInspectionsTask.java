/*
 * Purges finished or stale inspections. runTask trims old logs in the temp database, then tests
 * each inspection in the backup database against three state and age rules. Each match goes to
 * cleanUpInspection, which removes image rows, the inspection's external-files folder, its
 * inspection items, the matching ObdRecord row and finally the inspection itself. The inspection
 * row goes last so its row id stays usable as the key for every earlier step.
 */
package com.mivolix.android.transitcheck.tasks;

import android.content.Context;
import android.os.Bundle;

import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.ImageRow;
import com.mivolix.android.transitcheck.inspection.Inspection;
import com.mivolix.android.transitcheck.inspection.InspectionItem;

import app.database.LogEntry;
import app.database.ObdRecord;
import app.task.Task;
import app.util.Logger;

import java.io.File;

public class CleanupInspectionsTask extends Task {
    private static final String TAG = CleanupInspectionsTask.class.getSimpleName();

    public CleanupInspectionsTask(Bundle bundle) {
        super(bundle, 4);
    }

    /**
     * Removes only plain files inside the folder named after the id. Subfolders are left alone, so
     * a folder that still holds one is not deleted below.
     */
    private void deleteInspectionFolder(Long id) {
        Context context = AppReve.getInstance2().getApplicationContext();
        File prospectivePath = new File(context.getExternalFilesDir(null), id.toString());
        if (prospectivePath.isDirectory()) {
            String[] folderList = prospectivePath.list();

            if (folderList != null) {
                for (String folderItem : folderList) {
                    File item = new File(prospectivePath, folderItem);
                    if (item.exists() && !item.isDirectory()) {
                        if (!item.delete()) {
                            Logger.logInfo(TAG, "Unable to delete file during clean up for inspection id: " + id);
                        }
                    }
                }
            }
        }

        // The folder is listed again after the file loop. A missing folder gives null and an
        // emptied one gives a zero-length array, so only a folder left empty is removed.
        String[] folderList = prospectivePath.list();

        if (folderList != null && folderList.length == 0) {
            if (!prospectivePath.delete()) {
                Logger.logInfo(TAG, "Unable to delete path during clean up");
            }
        }
    }

    /**
     * Loads every image row and deletes those whose getId equals the given id, scanning the whole
     * table.
     */
    private void deleteRecordsFor(Long id) {
        ImageRow[] imageRows = ImageRow.getAll(database);
        if (imageRows != null && imageRows.length > 0) {
            for (ImageRow imageRow : imageRows) {
                Long inspectionId = imageRow.getId();
                if (inspectionId != null && inspectionId.equals(id)) {
                    imageRow.delete();
                }
            }
        }
    }

    /**
     * The ObdRecord is loaded with the inspection's row id and deleted only when loadRow found a
     * row; otherwise its row id stays null.
     */
    private void deleteCachedEntry(Inspection inspection) {
        ObdRecord obdRecord = new ObdRecord(database);
        obdRecord.loadRow(inspection.getRowId());
        if (obdRecord.getRowId() != null) {
            obdRecord.deleteRow();
        }

        inspection.delete();
    }

    private void cleanUpInspection(Inspection inspection) {
        deleteRecordsFor(inspection.getRowId());                    // 1.  Delete all image rows
        deleteInspectionFolder(inspection.getRowId());              // 2.  Delete our folder and it's contents.
        InspectionItem.deleteItems(database, inspection.getRowId());// 3. delete all of possibly remaining inspection item rows.
        deleteCachedEntry(inspection);                     // 4. Delete remaining entries, including inspection.
    }

    @Override
    public void runTask() {
        // The inherited database field is pointed at the backup database here, before any helper
        // that reads it runs.
        database = AppReve.getInstance2().getBackupDatabase();
        Inspection[] inspections = Inspection.getAll(database);
        LogEntry.trimOldLogs(AppReve.getInstance2().getTempDatabase());

        if (inspections != null && inspections.length > 0) {
            for(Inspection inspection : inspections) {
                int state = inspection.getState();
                Long inspectStartTime = inspection.getStartTimestamp();
                Long inspectEndTime = inspection.getEndTimestamp();
                Long now = System.currentTimeMillis();

                // 604800000 ms is 7 × 24 × 3600 × 1000, one week; 86400000 ms is one day. An
                // uploaded inspection that ended 8 days ago qualifies, but one that ended 6 days
                // ago does not. Complete ones qualify at once, and unfinished ones (end below 1)
                // qualify once their start is over a day old.
                if (((state == Inspection.STATE_UPLOADED) && (now - inspectEndTime) > 604800000) ||         // one week after complete,
                    (state == Inspection.STATE_COMPLETE) ||                                                 // or if state is complete
                    (((state == Inspection.STATE_STARTED) || (state == Inspection.STATE_NOT_STARTED)) && inspectEndTime < 1 && (now - inspectStartTime) > 86400000)     // started more then 24 hrs ago.
                ) {
                    cleanUpInspection(inspection);
                }
            }
        }
    }
}
