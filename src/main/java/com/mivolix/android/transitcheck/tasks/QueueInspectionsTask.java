package com.mivolix.android.transitcheck.tasks;

import android.os.Bundle;

import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.Inspection;
import com.mivolix.android.transitcheck.services.TaskFactory;

import app.scheduler.TaskScheduler;
import app.task.Task;
import app.util.Logger;

/**
 * This task will load pending items in the Inspection Table and create
 * a separate task to upload the inspection, signature, and any images.
 */
public class QueueInspectionsTask extends Task {
	private static final String TAG = QueueInspectionsTask.class.getSimpleName();

	public QueueInspectionsTask(Bundle bundle) {
		super(bundle, 8);
	}

	@Override
	public void runTask() {
		Inspection[] insps = Inspection.getComplete(database);
		if (insps != null) {
			Logger.logDebugDetail(TAG, "Inspections to Queue: " + insps.length, null);

			for (Inspection inspection : insps) {
				// Only IN_PROGRESS inspections are queued; that is also the state
				// InspectionUploadTask restores after a failed upload.
				if (inspection.getState().intValue() == Inspection.STATE_IN_PROGRESS.intValue()) {
					// LOAD BUNDLE FOR TASK
					Bundle bund = new Bundle();
					// Task 11 and the "_id" and "OFFLINE" keys match what InspectionUploadTask
					// reads. OFFLINE set to true makes it send OFFLINE_FLG 1.
					bund.putLong("_id", inspection.getRowId());
					bund.putBoolean("OFFLINE", true);
					
					// QUEUE THE UPLOAD TASK
					TaskScheduler appSession = AppReve.getInstance().getAppSession();
					appSession.scheduleImmediate(TaskFactory.createTask(11, bund), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
				}
			}
		}
	}
}
