/*
 * Shows a stored offline inspection report as a scrolling list, looked up by the inspection id in
 * the launching intent. onCreate loads the saved record from the app database, turns its report
 * data into rows through OfflineReportModel and gives them to OfflineInspectionAdapter. When no
 * record is found, or the lookup or parsing throws IllegalArgumentException, a dialog with no
 * buttons is shown instead. Confirming that dialog closes the screen through onConfirmed.
 */
package com.mivolix.android.transitcheck.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.activities.history.OfflineReportModel;
import com.mivolix.android.transitcheck.adapters.OfflineInspectionAdapter;
import com.mivolix.android.transitcheck.inspection.ReportHistoryOfflineDao;
import com.mivolix.core.ui.e.OptionDialog;

import app.util.Logger;

public class ActivityOfflineInspectionReport extends BaseActivity implements OptionDialog.OptionListener {

  private final String tag = ActivityOfflineInspectionReport.class.getSimpleName();

  /**
   * Called by the OptionDialogs built in onCreate, which receive this activity as their listener,
   * so confirming either error dialog ends the screen.
   */
  @Override
  public void onConfirmed(Integer tag) {
    finish();
  }

  /**
   * Cancelling a dialog leaves the screen open.
   */
  @Override
  public void onCancelled(Integer tag) {

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_offline_inspection);
    Intent intent = getIntent();
    // A missing extra gives -1, and that value goes to the lookup unchanged.
    Integer inspectionId = intent.getIntExtra("INSPECTION_ID", -1);
    try {
      ListView lvOfflineInspecction = (ListView) findViewById(R.id.lv_offline_insp);
      ReportHistoryOfflineDao rho =
              ReportHistoryOfflineDao.getOfflineReport(AppReve.getInstance2().getDatabase(), inspectionId);
      if (rho != null) {
        OfflineReportModel orModel = new OfflineReportModel(rho.getReportData());
        lvOfflineInspecction.setAdapter(new OfflineInspectionAdapter(
                ActivityOfflineInspectionReport.this, orModel.getRows()));
      } else {
        Logger.logWarning(tag + " ActivityOfflineInspectionReport", "getOfflineReport returned null");
        // A null record is only logged as a warning, not sent to Crashlytics, unlike the exception
        // branch below.
        OptionDialog errorDialog = new OptionDialog(ActivityOfflineInspectionReport.this, this,
                "REPORT NOT AVAILABLE", "Offline report not available. Please check portal for latest reports.", 0);
        errorDialog.setHasButtons(false);
        errorDialog.show();
      }
    } catch (IllegalArgumentException ix) {
      // Only IllegalArgumentException is caught here. It is recorded and logged before the dialog
      // is shown in place of the list.
      FirebaseCrashlytics.getInstance().recordException(ix);
      Logger.logFatal(tag + " ActivityOfflineInspectionReport", ix.getMessage());
      OptionDialog errorDialog = new OptionDialog(ActivityOfflineInspectionReport.this, this,
              "CANNOT GENERATE REPORT", "Attempted to render the Offline Report.\n\nThis process failed most " +
              "likely because this was a completed Inspection, sent to the portal, and something happened to the original" +
              " Inspection Report.", 0);
      errorDialog.setHasButtons(false);
      errorDialog.show();
    }
  }
}
