/*
 * Downloads inspection report PDFs and reports progress through EventPublisher sync events and a
 * SyncCallback. The constructor starts the work at once, either for every unstored report of the
 * options' vehicle or for one report. It sets pendingCount to the number of downloads expected.
 * Each onResult from a ReportPdfDownloader counts one off and posts 21 or 22. Once the count
 * reaches zero, the listener gets 1, or 0 if any download failed.
 */
package com.mivolix.android.transitcheck.activities.history;

import android.database.sqlite.SQLiteDatabase;

import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.InspectionHistoryReport;

public class ReportSyncer implements ReportPdfDownloader.DownloadCallback {
	public enum SyncScope { ALL, INDIVIDUAL }

	public interface SyncCallback {
		void onSyncFinished(int success);
	}

	private final EventPublisher publisher;

	private final SyncCallback listener;
	/**
	 * Initialized before the constructor body runs, so syncAllReports can query it from inside the
	 * constructor.
	 */
	private final SQLiteDatabase database = AppReve.getInstance2().getBackupDatabase();
	
	private int pendingCount = 0;
	private boolean failed = false;
	
	/**
	 * listener and publisher are assigned before the switch because the sync methods called from
	 * it may post and finish straight away.
	 */
	ReportSyncer(HistoryManagerOptions options, SyncCallback listener) {
		this.listener = listener;
		publisher     = options.getStatusOptions();

		switch (options.getSyncType()) {
			case ALL         : syncAllReports(options); break;
			case INDIVIDUAL  : syncIndividualReport(options); break;

			default          : break;
		}
	}

	private void syncIndividualReport(HistoryManagerOptions options) {
		InspectionHistoryReport report = options.getReportHistory();

		// A report with an empty URL or a size of -1 fails at once: pendingCount is still 0, so
		// reportCompletion posts 24 with 0 and calls onSyncFinished(0).
		if (report.getFileUrl().equals("") || report.getFileSize().equals(-1)) {
			failed = true;
			reportCompletion();

			return;
		}

		// The count is set before the downloader is created, because its callback decrements it.
		publisher.postSync(20, (pendingCount = 1));
		new ReportPdfDownloader(options, this);
	}

	private void syncAllReports(HistoryManagerOptions options) {
		InspectionHistoryReport[] reports = InspectionHistoryReport.getNonStoredReportsForVehicle(
			database, options.getVehicle().getVehicleId()
		);


		if (reports != null) {
			// Example: three reports that all succeed post 21 with 2, 1 and 0, then 23 with 0,
			// followed by onSyncFinished(1).
			publisher.postSync(20, (pendingCount = reports.length));

			if (pendingCount > 0) {
				for (InspectionHistoryReport report : reports) {
					options.setReportHistory(report);

					if (!report.getFileState().equals(InspectionHistoryReport.FILE_STATE_UPLOADING)) {
						new ReportPdfDownloader(options, this);
					}
				}
			} else {
				publisher.postSync(23, 0);
				listener.onSyncFinished(1);
			}
		} else {
			publisher.postSync(24, -1);
			listener.onSyncFinished(0);
		}
	}
	
	// Posts the overall result once no download is pending any more.
	private void reportCompletion() {
		if (pendingCount == 0) {
			if (failed) {
				publisher.postSync(24, pendingCount);
				listener.onSyncFinished(0);
			} else {
				publisher.postSync(23, pendingCount);
				listener.onSyncFinished(1);
			}
		}
	}

	@Override
	public void onResult(int result) {
		// The count drops before the result is inspected; a result other than 1 or 0 returns
		// without posting or checking for completion.
		int finalPending = --pendingCount;

		switch (result) {
			case 1:
				publisher.postSync(21, finalPending);
				break;

			case 0:
				// failed stays true for the rest of the run, so a single failed download makes the
				// final outcome 24 and onSyncFinished(0).
				failed = true;
				publisher.postSync(22, finalPending);
				break;

			default:
				return;
		}
		
		reportCompletion();
	}
}
