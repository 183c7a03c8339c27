/*
 * A custom LinearLayout that inflates the report-history header layout into itself and exposes
 * setters for vehicle details, network and download status, and the last update time. Each setter
 * ignores null, so a null argument leaves the previous text on screen. The update button is handed
 * out so callers can attach their own click handling.
 */
package com.mivolix.android.transitcheck.activities.history;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;

public class ReportHistoryStatusHeader extends LinearLayout {

    private TextView vehicleAssetText;
    private Button updateButton;
    private TextView downloadStatusText;
    private TextView lastUpdateText;
    private TextView vehicleYmmText;
    private TextView vehicleVinText;
    /**
     * Public, unlike the other views, so callers can reach the network status view directly.
     */
    public TextView networkStatusText;

    private View contentView;

    /**
     * Only the two-argument constructor exists, which is the one used when the view is inflated
     * from XML.
     */
    public ReportHistoryStatusHeader(Context context, AttributeSet attr) {
        super(context, attr);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with no parent, so the root's layout attributes from XML are not applied; the
        // MATCH_PARENT params below replace them.
        contentView = inflater.inflate(R.layout.ll_report_history_header, null);
        vehicleYmmText = (TextView) contentView.findViewById(R.id.tv_vehicle_info);
        vehicleVinText = (TextView) contentView.findViewById(R.id.tv_vehicle_vin);
        networkStatusText = (TextView) contentView.findViewById(R.id.tv_network_status);
        vehicleAssetText = (TextView) contentView.findViewById(R.id.tv_vehicle_asset);
        downloadStatusText = (TextView) contentView.findViewById(R.id.tv_download_status);
        lastUpdateText = (TextView) contentView.findViewById(R.id.tv_last_update);
        updateButton = (Button) contentView.findViewById(R.id.b_update_history);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        contentView.setLayoutParams(params);
        addView(contentView);
    }

    public void setVehicleYMM(String ymmText) {
        if (ymmText != null) {
            vehicleYmmText.setText(ymmText);
        }
    }

    public void setVehicleVIN(String vinText) {
        if (vinText != null) {
            vehicleVinText.setText(vinText);
        }
    }

    public void setNetworkStatus(String status) {
        if (status != null) {
            networkStatusText.setText(status);
        }
    }

    public Button getUpdateButton() {
        return updateButton;
    }

    public void setVehicleAsset(String assetText) {
        if (assetText != null) {
            vehicleAssetText.setText(assetText);
        }
    }

    public void setDownloadStatus(String downloadText) {
        if (downloadText != null) {
            downloadStatusText.setText(downloadText);
        }
    }

    public void setLastUpdateTS(String ts) {
        if (ts != null) {
            lastUpdateText.setText(ts);
        }
    }

    /**
     * Casts the inflated root, so the layout's root element must be a LinearLayout or this throws
     * ClassCastException.
     */
    public LinearLayout getViewToHideDuringScroll() {
        return (LinearLayout) contentView;
    }
}
