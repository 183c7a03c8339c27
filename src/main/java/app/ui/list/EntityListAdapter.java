/*
 * Shows an array of log entries as list rows. getCount and getItem read the array directly.
 * getView inflates a row only when no recycled view is passed in, then fills in the tag, message
 * and formatted insertion time. Text colors come from the application context, while the inflater
 * comes from the activity given to the constructor.
 */
package app.ui.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.core.TransitCheckApplication;
import app.database.LogEntry;
import app.resources.R;
import app.util.DateUtils;
import app.util.Logger;

/**
 * @brief Adapter showing log entries in a list
 * @category GUI
 */
public class EntityListAdapter extends BaseAdapter {
    private static final String TAG = EntityListAdapter.class.getSimpleName();

    private final Context mContext;

    /**
     * Stored by reference and not copied; a null array makes getCount throw.
     */
    private final LogEntry[] mRecords;

    private final LayoutInflater mInflater;

    /**
     * @brief Class constructor
     * @param activity The activity from which this adapter will be provided
     * @param records Array of log entries to use as a data source
     */
    public EntityListAdapter(AppCompatActivity activity, LogEntry[] records) {
        mRecords = records;
        mInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = TransitCheckApplication.getInstance().getApplicationContext();
    }

    @Override
    public int getCount() {
        return mRecords.length;
    }

    @Override
    public Object getItem(int position) {
        return mRecords[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @SuppressLint({"SetTextI18n", "InflateParams"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        try {
            // A recycled convertView is reused as is, and a new row is inflated only when none is
            // given. Inflating with a null parent means the list does not supply the row root's
            // layout params.
            if (vi == null)
                vi = mInflater.inflate(R.layout.list_item, null);
            LogEntry currentRecord = mRecords[position];
            TextView tag = vi.findViewById(R.id.tag);
            TextView message = vi.findViewById(R.id.message);
            TextView date = vi.findViewById(R.id.date);

            // The insertion value is turned into text before formatting, using a month-first
            // pattern with 24-hour time.
            String entityDate = DateUtils.formatMillis(currentRecord.getInserted().toString(), "MM/dd/yyyy HH:mm:ss");
            tag.setTextColor( mContext.getResources().getColor(R.color.bright_green));
            message.setTextColor( mContext.getResources().getColor(R.color.aquamarine));
            tag.setText(currentRecord.getTag());
            date.setText(entityDate);
            message.setText(currentRecord.getMessage());
        } catch (Exception e) {
            // A failed inflation leaves vi null; a failed binding still returns the view
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
        }
        return vi;
    }
}
