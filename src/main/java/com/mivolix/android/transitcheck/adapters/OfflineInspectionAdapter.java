/*
 * Feeds the rows of an offline inspection report to a ListView. Each row's label is compared with
 * string resources to choose one of four layouts: a section header, a signature image loaded from
 * the file path in the row's value, a result banner coloured by the value FAIL, WARN or PASS, or a
 * plain label and value row. getView inflates a new row view on every call and does not reuse
 * convertView.
 */
package com.mivolix.android.transitcheck.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.activities.history.OfflineReportModel;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class OfflineInspectionAdapter extends BaseAdapter {

    /**
     * Static, so all instances share it, and each constructor replaces it with one from its own
     * activity.
     */
    private static LayoutInflater inflater = null;
    private final List<OfflineReportModel.Row> items;
    private final Context context;

    public OfflineInspectionAdapter(AppCompatActivity activity, List<OfflineReportModel.Row> rowList) {
        this.items = rowList;
        // The application context is used only to read the label strings that getView compares
        // against.
        this.context = AppReve.getInstance2().getApplicationContext();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports ID 0.
        return 0;
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        OfflineReportModel.Row row = items.get(position);

        String label = row.getLabel();
        String value = row.getValue();

        View rowView;

        // String.matches treats each resource string as a regular expression over the whole label.
        // Labels therefore match only when they equal the string, unless that string contains
        // regex metacharacters.
        if (label.matches(context.getString(R.string.offline_insp_offline))
                || label.matches(context.getString(R.string.offline_insp_pass_items))
                || label.matches(context.getString(R.string.offline_insp_warn_items))
                || label.matches(context.getString(R.string.offline_insp_fail_items))
                || label.matches(context.getString(R.string.offline_insp_driver_certification))
        ) {
            rowView = inflater.inflate(R.layout.lv_offline_inspection_header, null);

            TextView textView = rowView.findViewById(R.id.tv_inspHeaderTitle);
            textView.setText(label);

        } else if (label.matches(context.getString(R.string.offline_insp_signature))) {
            rowView = inflater.inflate(R.layout.lv_offline_inspection_signature, null);

            // The row's value is a file path. When no file exists there, the signature layout is
            // returned with no image set.
            File imageFile = new File(value);
            if (imageFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                ImageView signatureImage = rowView.findViewById(R.id.iv_offline_signature);

                signatureImage.setImageBitmap(bitmap);
            }
        } else if (label.matches(context.getString(R.string.offline_insp_header_result))) {
            rowView = inflater.inflate(R.layout.lv_offline_inspection_result_header, null);

            TextView textView = rowView.findViewById(R.id.tv_inspHeaderTitle);
            // A value other than FAIL, WARN or PASS leaves the banner's text and colours as the
            // layout defines them.
            switch (value) {

                case "FAIL":
                    textView.setText("INSPECTION FAILED");
                    textView.setBackgroundColor(AppReve.getInstance2().getResources().getColor(R.color.EXTRA_ACCENT_COLOR));
                    break;
                case "WARN":
                    textView.setText("INSPECTION PASSED WITH WARNINGS");
                    textView.setBackgroundColor(AppReve.getInstance2().getResources().getColor(R.color.yellow));
                    textView.setTextColor(AppReve.getInstance2().getResources().getColor(R.color.black));
                    break;
                case "PASS":
                    textView.setText("INSPECTION PASSED");
                    textView.setBackgroundColor(AppReve.getInstance2().getResources().getColor(R.color.green));
                    break;
            }
        } else {
            rowView = inflater.inflate(R.layout.lv_offline_inspection, null);

            TextView tvInspTitle = rowView.findViewById(R.id.tv_inspTitle);
            TextView tvInspDescription = rowView.findViewById(R.id.tv_inspDescription);

            if (label.contains("Items Noted") || label.contains("certifies that")) {
                tvInspTitle.setText(label.toUpperCase(Locale.US));
            } else {
                label = "" + label;
                tvInspTitle.setText(label.toUpperCase(Locale.US));
            }

            // The value is uppercased without a null check, so a null value would throw a
            // NullPointerException.
            tvInspDescription.setText(value.toUpperCase(Locale.US));
        }

        return rowView;
    }
}
