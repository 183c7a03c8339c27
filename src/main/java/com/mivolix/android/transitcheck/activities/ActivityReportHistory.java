/*
 * Lists the inspection reports of one vehicle, newest first, and keeps that list current from
 * status events. onCreate picks the vehicle from the intent or from the last used vehicle, wires
 * up the empty view and the status header, and starts only a maintenance pass. The MAINTENANCE
 * completion event then loads the reports from the database and, when online, starts a full sync.
 * Later events, delivered on the main thread, drive the header text, the empty view and
 * single-report updates that change reports, reportsById and the adapter. A user flagged for
 * limited history sees only their own reports.
 */
package com.mivolix.android.transitcheck.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.activities.history.HistoryListAdapter;
import com.mivolix.android.transitcheck.activities.history.HistoryManagerOptions;
import com.mivolix.android.transitcheck.activities.history.ReportHistoryManager;
import com.mivolix.android.transitcheck.activities.history.ReportHistoryStatusHeader;
import com.mivolix.android.transitcheck.activities.history.ReportHistoryStatusPresenter;
import com.mivolix.android.transitcheck.activities.history.EventPublisher;
import com.mivolix.android.transitcheck.inspection.InspectionHistoryReport;
import com.mivolix.android.transitcheck.inspection.ReportHistoryVehicleDao;
import com.mivolix.android.transitcheck.inspection.StaffFlags;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.android.transitcheck.services.TaskFactory;
import com.mivolix.android.transitcheck.support.NetworkUtils;
import com.mivolix.android.transitcheck.utils.CrashHandler;
import com.mivolix.core.ui.EmptyRecyclerView;
import com.mivolix.core.ui.EmptyView;
import com.mivolix.core.ui.ToastHelper;
import com.mivolix.core.ui.e.OptionDialog;

import app.core.TransitCheckApplication;
import app.database.Staff;
import app.scheduler.TaskScheduler;
import app.util.DateUtils;
import app.util.Logger;
import app.util.LogoLoader;
import app.util.PrefsStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityReportHistory extends BaseActivity {
  private static final String TAG = ActivityReportHistory.class.getSimpleName();

  /**
   * Backing list of historyAdapter. sortReports orders it by start time, latest first, after each
   * load and each insert.
   */
  private ArrayList<InspectionHistoryReport> reports;
  /**
   * Index by portal id over the same objects as reports. It stays null until loadReports first
   * runs, which is why the REPORT handler checks it.
   */
  private HashMap<Integer, InspectionHistoryReport> reportsById;

  private HistoryListAdapter historyAdapter;
  private SQLiteDatabase database = null;

  private Vehicle vehicle;
  private Staff session;
  private EmptyRecyclerView historyList;
  private EmptyView emptyView;
  private ReportHistoryStatusPresenter headerController;
  private Button updateButton;
  private int lastUserId;
  /**
   * Set when the user has the LIMITHIST flag and never cleared afterwards. While set, REPORT
   * events add only reports whose user id matches the session.
   */
  private boolean limitedHistory = false;

  /**
   * Kept as a field so the MANAGER handler can restore it after swapping in a warning listener
   * during a full sync.
   */
  private final View.OnClickListener updateClickListener = view -> requestSync(view);

  @SuppressLint("UseSparseArrays")
  private void loadReports() {
    // The session user is read from the backup database, while the LIMITHIST flag and the report
    // lists come from the main database.
    session = new Staff(TransitCheckApplication.getInstance().getBackupDatabase());

    // Limited mode needs a successfully loaded user and a flag value of exactly 1. If the user
    // fails to load, the full vehicle list is used.
    if (session.loadById(lastUserId)
            && StaffFlags.getFlagValue(AppReve.getInstance2().getDatabase(), session.getId(), "LIMITHIST") == 1) {
      limitedHistory = true;
      reports = InspectionHistoryReport.getAvailableReportsForUser(AppReve.getInstance2().getDatabase(),
              vehicle.getVehicleId(), session.getId());
      // Shown without buttons every time a load takes this branch.
      OptionDialog optionDialog = new OptionDialog(null, this,
              "LIMITED INSPECTION HISTORY", "The only inspections that are being shown have been completed by you. " +
              "For a full list of inspections performed on this vehicle contact your administrator.", -1);
      optionDialog.setHasButtons(false);
      optionDialog.show();
    } else {
      reports = InspectionHistoryReport.getAvailableReportsForVehicle(AppReve.getInstance2().getDatabase(),
              vehicle.getVehicleId());
    }

    // Sorting happens before the map and adapter are built, so the first draw is already newest
    // first.
    sortReports();

    //Create a map for the reports so it is easier to tell if the id exists
    reportsById = new HashMap<>();
    // If two reports share a portal id, the map keeps only the last one, while the list keeps
    // both.
    for (InspectionHistoryReport report : reports) {
      reportsById.put(report.getPortalId(), report);
    }

    // A new adapter replaces the one made in onCreate, so the view switches from the initial empty
    // list to the loaded reports.
    historyAdapter = new HistoryListAdapter(this, reports);
    historyList.setAdapter(historyAdapter);
    showReportInfo();
  }

  private void requestSync(View v) {
    // When offline, a tap only shows a warning. When online, the sync-all pass starts and a task
    // of type 8 is scheduled at once under the TRANSIT_CHECK mode.
    if (NetworkUtils.isNetworkConnected()) {
      startSyncAll();
      AppReve.getInstance2().getTaskScheduler().scheduleImmediate(TaskFactory.createTask(8, new Bundle()),
              TaskScheduler.ScheduleMode.TRANSIT_CHECK);
    } else {
      ToastHelper.showWarning("NO NETWORK AVAILABLE");
    }
  }

  private void runMaintenanceTask() {
    // Builds a MAINTENANCE-mode manager for the current vehicle and starts it. A
    // ReportHistoryException is recorded and logged, and the screen stays open.
    try {
      HistoryManagerOptions options = new HistoryManagerOptions(ReportHistoryManager.SyncMode.MAINTENANCE);
      options.setupMaintenance(vehicle);
      ReportHistoryManager historyManager = new ReportHistoryManager(options);
      historyManager.start2();
    } catch (ReportHistoryManager.ReportHistoryException ex) {
      FirebaseCrashlytics.getInstance().recordException(ex);

      Logger.logFatal(TAG, ex.getMessage());
    }
  }

  private void sortReports() {
    // Compares b to a, which reverses the natural order so the latest start time comes first. For
    // example, start times 100 and 200 sort as 200, then 100.
    Collections.sort(reports, (a, b) -> {
      return b.getStartTs().compareTo(a.getStartTs());
    });
  }

  private void startSyncAll() {
    // Same shape as runMaintenanceTask but in SYNC_ALL mode, the mode the MANAGER handler watches
    // to lock and unlock the update button.
    try {
      HistoryManagerOptions options = new HistoryManagerOptions(ReportHistoryManager.SyncMode.SYNC_ALL);
      options.setupSyncAll(vehicle);
      ReportHistoryManager historyManager = new ReportHistoryManager(options);
      historyManager.start2();
    } catch (ReportHistoryManager.ReportHistoryException ex) {
      FirebaseCrashlytics.getInstance().recordException(ex);

      Logger.logFatal(TAG, ex.getMessage());
    }
  }

  private void showReportInfo() {
    TextView reportInfoView = (TextView) findViewById(R.id.tv_veh_rep_info);
    ReportHistoryVehicleDao reportHistoryVehicle = ReportHistoryVehicleDao.getVehicle(AppReve.getInstance2().getDatabase(),
            vehicle.getVehicleId());

    // With no report-history record for the vehicle, nothing is written and the info view keeps
    // its layout visibility.
    if (reportHistoryVehicle != null) {
      //Show the vehicle information to show what vehicle is being displayed.
      String infoText = "INSPECTION REPORT HISTORY FOR " +
              (vehicle.getVehicleId() > 0 ?
                      (vehicle.getModelYear() + " " + vehicle.getMakeName() + " " + vehicle.getModelName()) +
                              " (" + vehicle.getAssetNumber() + ")" : "");
      // Locale.US keeps the upper-casing the same whatever the device language.
      infoText = infoText.toUpperCase(Locale.US);

      // The text "-1" marks that no update was recorded, so the AS OF suffix is left off.
      // Otherwise the stored millis are formatted as month, day, year and 24-hour time.
      if (!reportHistoryVehicle.getLastUpdateTs().equals("-1")) {
        infoText += " AS OF " +
                DateUtils.formatMillis(reportHistoryVehicle.getLastUpdateTs(), "MM/dd/yyyy HH:mm:ss");
      }

      reportInfoView.setVisibility(View.VISIBLE);
      reportInfoView.setText(infoText);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();

    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Installs CrashHandler as the process-wide handler. The instanceof check stops a new one
    // being installed each time this screen is created.
    if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
      Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
    }

    setContentView(R.layout.act_report_history);
    setupHeader(true, false);
    database = AppReve.getInstance2().getDatabase();
    // Read by loadReports to decide on limited history. The value is -1 when no user was stored.
    lastUserId = PrefsStore.getInt2("LAST_USER_ID", -1);

    boolean stopActivity = false;
    ReportHistoryStatusHeader statusHeader = (ReportHistoryStatusHeader) findViewById(R.id.ll_status_bar);
    FrameLayout recyclerLayout = (FrameLayout) findViewById(R.id.fl_recycler);
    ImageView logo = (ImageView) recyclerLayout.findViewById(R.id.iv_logo);
    Bitmap myBitmap;

    File secondaryLogo = LogoLoader.getLogoFile("secondary_logo.png");

    // A secondary logo file, when it exists, takes priority over logo_icon_icon.png in the
    // external files directory. If the chosen file fails to decode, the ImageView keeps its layout
    // image and the other file is not tried.
    if (secondaryLogo.exists()) {
      myBitmap = BitmapFactory.decodeFile(secondaryLogo.getAbsolutePath());

      if (myBitmap != null) {
        logo.setImageBitmap(myBitmap);
      }
    } else {
      File logoFile = new File(this.getExternalFilesDir(null), "logo_icon_icon.png");
      myBitmap = BitmapFactory.decodeFile(logoFile.getAbsolutePath());

      if (myBitmap != null) {
        logo.setImageBitmap(myBitmap);
      }
    }

    emptyView = (EmptyView) findViewById(R.id.ev_empty_view);
    emptyView.setEmptyText("NO HISTORY AVAILABLE\nFOR THIS VEHICLE");
    emptyView.setEmptyIconDrawable(R.drawable.ic_warning);
    emptyView.setEmptyViewMode(EmptyView.Mode.MENU);

    historyList = (EmptyRecyclerView) findViewById(R.id.rv_reports_history);
    historyList.setEmptyViews(recyclerLayout, emptyView, statusHeader);
    historyList.setHasFixedSize(true);
    // A one-column grid lays the reports out as a vertical list.
    RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 1);
    historyList.setLayoutManager(layoutManager);

    // Starts empty so the adapter built below has a list before loadReports runs.
    reports = new ArrayList<>();
    vehicle = new Vehicle(AppReve.getInstance2().getDatabase());

    Intent intent = getIntent();
    Integer vehicleId = intent.getIntExtra("VEHICLE_ID", -1);

    // A vehicle id above 0 from the intent is loaded without checking the result. Otherwise the
    // last used vehicle must exist and load, or the screen shows an error toast and closes.
    if (vehicleId > 0) {
      vehicle.loadById(vehicleId);
    } else {
      Integer lastVehicle = settings.getLastVehicleId();

      if (lastVehicle == null || !vehicle.loadById(lastVehicle)) {
        stopActivity = true;
      }
    }

    if (!stopActivity) {
      showReportInfo();
      historyAdapter = new HistoryListAdapter(this, reports);
      historyList.setUpHideableScrolling(statusHeader.getViewToHideDuringScroll());

      historyList.setAdapter(historyAdapter);

      // The presenter binds the status header to this vehicle. The header's update button then
      // gets the sync listener.
      headerController = new ReportHistoryStatusPresenter(statusHeader, vehicle);
      headerController.bind();
      updateButton = statusHeader.getUpdateButton();
      updateButton.setOnClickListener(updateClickListener);

      // Only maintenance starts here. Loading reports and the first full sync wait for the
      // MAINTENANCE completion event.
      runMaintenanceTask();
    } else {
      ToastHelper.showError("PLEASE COMPLETE AN INSPECTION TO BE ABLE TO SEE HISTORY FOR THAT VEHICLE");

      finish();
    }
  }

  /**
   * Runs on the main thread, so views can be changed directly. Events are split by type string,
   * then by request id, and any other combination is ignored.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(EventPublisher.StatusEvent event) {
    switch (event.getType()) {
      case "REPORT HISTORY":
        // Request 0 marks the start of a history download and puts the empty view into its
        // progress state.
        if (event.getRequestId() == 0) {
          headerController.showDownloadStatus("UPDATING REPORT HISTORY");
          emptyView.setEmptyText("UPDATING REPORT HISTORY");
          emptyView.showProgress();
        }

        if (event.getRequestId() == 1) {
          // Request 1 warns that a PDF is not ready, naming the report number when the primary
          // count carries one.
          ToastHelper.showWarning(event.getPrimaryCount() != null ? ("PDF NOT READY FOR REPORT " + event.getPrimaryCount()) : "PDF NOT READY");
        }

        // Requests 5 and 6 clear the status text.
        if (event.getRequestId() == 5 || event.getRequestId() == 6) {
          headerController.showDownloadStatus("");
        }
        break;
      case "REPORT":
        // Request 13 refreshes one report. The old entry is looked up first by secondary count
        // plus PORTAL_ID_OFFSET (for example, secondary count 7 checks key 7 + PORTAL_ID_OFFSET),
        // and otherwise by the primary count, which is also the portal id reloaded below.
        if (event.getRequestId() == 13) {
          if (event.getPrimaryCount() != null && reportsById != null) {
            if (reportsById.containsKey(event.getSecondaryCount() + InspectionHistoryReport.PORTAL_ID_OFFSET)) {
              Iterator<InspectionHistoryReport> iter = reports.iterator();

              while (iter.hasNext()) {
                InspectionHistoryReport inspectionHistoryReport = iter.next();

                if (inspectionHistoryReport.getPortalId().equals(event.getSecondaryCount() + InspectionHistoryReport.PORTAL_ID_OFFSET)) {
                  // Removing through the list and then breaking at once keeps the running iterator
                  // from being used after the change, and only the first match is removed.
                  // reportsById keeps the old key.
                  reports.remove(inspectionHistoryReport);
                  break;
                }
              }
            } else if (reportsById.containsKey(event.getPrimaryCount())) {
              Iterator<InspectionHistoryReport> iter = reports.iterator();

              while (iter.hasNext()) {
                InspectionHistoryReport inspectionHistoryReport = iter.next();

                if (inspectionHistoryReport.getPortalId().equals(event.getPrimaryCount())) {
                  reports.remove(inspectionHistoryReport);
                  break;
                }
              }
            }

            // The fresh copy is read by the primary id and added back only if the session user
            // owns it or history is not limited. The list is then re-sorted and the map updated.
            InspectionHistoryReport report =
                    InspectionHistoryReport.getReportByPortalId(database, event.getPrimaryCount());

            if (report.getUserId().equals(session.getId()) || !limitedHistory) {
              reports.add(report);
              sortReports();
              reportsById.put(report.getPortalId(), report);
            }

            // The whole list is refreshed because the report's position can change after sorting.
            historyAdapter.notifyDataSetChanged();
          }
        }
        break;
      case "MANAGER":
        //When we know we are updating disable clicks
        if (event.getRequestId() == 30) {
          if ((event.getFilter() != null) && event.getFilter().equals(ReportHistoryManager.SyncMode.SYNC_ALL)) {
            updateButton.setOnClickListener(v -> ToastHelper.showWarning("UPDATE ALREADY IN PROGRESS"));
          }
        } else if ((event.getFilter() != null) && event.getFilter().equals(ReportHistoryManager.SyncMode.SYNC_ALL)) {
          updateButton.setOnClickListener(updateClickListener);
        }
        break;
      case "SYNC":
        // Request 23 reloads the header presenter.
        if (event.getRequestId() == 23) {
          headerController.reload();
        }

        // Requests 20 to 22 report the download count. A count of 0 turns the empty view into a
        // no-history message that names the vehicle.
        if ((event.getRequestId() == 20 || event.getRequestId() == 21 || event.getRequestId() == 22) &&
                event.getSyncCount() != null) {
          int syncCount = event.getSyncCount();
          headerController.showDownloadProgress(syncCount);

          if (syncCount == 0) {
            String infoText = (vehicle.getModelYear() + " " + vehicle.getMakeName() + " " + vehicle.getModelName());
            emptyView.setEmptyText("NO HISTORY AVAILABLE FOR\n" + infoText.toUpperCase(Locale.US));
            emptyView.setEmptyIconDrawable(R.drawable.ic_warning);
            emptyView.showEmptyIcon();
          }
        }
        break;
      case "MAINTENANCE":
        // Request 40 marks maintenance as running. Request 41 marks it done, which is when reports
        // are first loaded from the database.
        if (event.getRequestId() == 40) {
          headerController.showDownloadStatus("PERFORMING MAINTENANCE");
        }

        if (event.getRequestId() == 41) {
          headerController.showDownloadStatus("");
          loadReports();

          // After the load, a full sync follows when a network is available. When offline, the
          // local reports stay shown and the empty view explains why no update ran.
          if (NetworkUtils.isNetworkConnected()) {
            startSyncAll();
          } else {
            headerController.showDownloadStatus("NO NETWORK AVAILABLE FOR AN UPDATE");
            emptyView.setEmptyText("NO NETWORK AVAILABLE\nTO UPDATE REPORT HISTORY");
            emptyView.setEmptyIconDrawable(R.drawable.ic_wifi_off);
          }
        }
        break;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Events stop reaching this screen while it is paused.
    EventBus.getDefault().unregister(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    refreshHeader();
    // Redraws the list on return, using whichever adapter is current.
    historyAdapter.notifyDataSetChanged();
  }
}
