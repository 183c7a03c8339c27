/*
 * Fills a ReportHistoryStatusHeader with the vehicle's VIN, year/make/model and asset number, and
 * with last-update and download status text. The constructor reads the vehicle's
 * ReportHistoryVehicleDao row and hides the network status line. bind writes all fields. reload
 * reads the row again and refreshes only the last-update line. During downloads,
 * showDownloadProgress and showDownloadStatus set the status line.
 */
package com.mivolix.android.transitcheck.activities.history;

import android.os.Handler;
import android.view.View;

import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.ReportHistoryVehicleDao;
import com.mivolix.android.transitcheck.inspection.Vehicle;

import app.util.DateUtils;

import java.util.Locale;

public class ReportHistoryStatusPresenter {

    private final ReportHistoryStatusHeader header;
    private final Vehicle vehicle;
    /**
     * Null when the vehicle has no status row; bind and reload check this before updateLastUpdate
     * reads it.
     */
    private ReportHistoryVehicleDao status;



    public ReportHistoryStatusPresenter(ReportHistoryStatusHeader header, Vehicle vehicle) {
        this.header = header;
        this.status = ReportHistoryVehicleDao.getVehicle(AppReve.getInstance2().getDatabase(),vehicle.getVehicleId());
        this.vehicle = vehicle;
        this.header.networkStatusText.setVisibility(View.GONE);
    }

    private void updateLastUpdate(){
       // The string "-1" means the vehicle has never been updated; any other value is parsed as a
       // number, and non-numeric text throws NumberFormatException.
       String date = status.getLastUpdateTs();
       if(date.equals("-1")) header.setLastUpdateTS("LAST UPDATE: NEVER");
       else {
           final String pretty = DateUtils.getReportHistoryDate(Long.valueOf(date));
           header.setLastUpdateTS("LAST UPDATE: " + pretty);
       }
    }

    private void clearStatus(){
        header.setLastUpdateTS("");
        header.setDownloadStatus("");
    }

    private void refreshAll(){
        showVehicleVin();
        showVehicleYmm();
        showVehicleAsset();
    }
    private void showVehicleAsset() {
        String asset = vehicle.getAssetNumber();
        header.setVehicleAsset("ASSET: " + asset.toUpperCase(Locale.US));
    }

    private void showVehicleVin() {
        String vin = vehicle.getVin();
        header.setVehicleVIN("VIN: " + vin.toUpperCase(Locale.US));
    }

    private void showVehicleYmm(){

        String txt = vehicle.getModelYear() + " " + vehicle.getMakeName() + " " + vehicle.getModelName();
        header.setVehicleYMM(txt.toUpperCase(Locale.US));
    }

    public void bind(){

        refreshAll();

        if(status == null) header.setLastUpdateTS("LAST UPDATE: NEVER");
        else updateLastUpdate();
    }

    public void reload(){
        status = ReportHistoryVehicleDao.getVehicle(AppReve.getInstance2().getDatabase(),vehicle.getVehicleId());
        if(status == null) header.setLastUpdateTS("LAST UPDATE: NEVER");
        else updateLastUpdate();
    }

    public void showDownloadProgress(Integer count) {

        // Example: 1 gives "DOWNLOADING 1 REPORT" and 3 gives "DOWNLOADING 3 REPORTS". A count of
        // zero or less shows the no-reports message instead.
        final String countText = count > 1 ? " REPORTS" : " REPORT";

        if(count > 0) {
            header.setDownloadStatus("DOWNLOADING " + String.valueOf(count) + countText);
            header.setLastUpdateTS("LAST UPDATE: IN PROGRESS");
        }
        else {
            header.setDownloadStatus("NO REPORTS TO DOWNLOAD");
            // Clear the status line after a short delay
            final Handler handler = new Handler();
            handler.postDelayed(this::clearStatus,3000);
        }

    }

    public void showDownloadStatus(String status) {
        header.setDownloadStatus(status);
    }

}
