package com.mivolix.core.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import app.core.BaseActivity;
import app.core.TransitCheckApplication;
import app.database.LogEntry;
import app.database.Staff;
import app.ui.list.EntityListAdapter;
import app.util.Logger;
import app.util.PrefsStore;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.core.ui.e.OptionDialog;

import com.mivolix.android.safefleet.R;

public class ActivityLogList extends BaseActivity {

    private static final String TAG = ActivityLogList.class.getSimpleName();

    /**
     * The position indexes the same array the adapter was built from, so the trace shown belongs
     * to the row tapped.
     */
    private void showLogDetails(LogEntry[] pLogs, final AdapterView parent, final View v, final int pPos, final long id) {

        // [01] Show the stack trace of the selected log entry
        String stackTrace = pLogs[pPos].getStackTrace();
        StackTraceDialog stkTrace = new StackTraceDialog(this, "STACK TRACE");
        stkTrace.showItems(stackTrace);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // [01] Set Content and configure the Sidebar
        setContentView(R.layout.LOG_LIST);
        configureSidebar(false, false);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // [01] Get Log Entries
        final LogEntry[] logs = LogEntry.getLast100(TransitCheckApplication.getInstance().getTempDatabase());

        // [02] Load the last Staff
        int staffId = PrefsStore.getInt2("LAST_USER_ID", -1);
        Staff sf = new Staff(TransitCheckApplication.getInstance().getReadableDatabase());
        sf.loadById(staffId);

        try {

            // A null or empty result shows a dialog with no buttons. Confirming it closes this
            // screen.
            if (logs == null || logs.length <= 0) {

                OptionDialog dlg = new OptionDialog(new OptionDialog.OptionListener() {
                    @Override
                    public void onConfirmed(Integer pId) {
                        finish();
                    }

                    @Override
                    public void onCancelled(Integer pId) {
                    }
                }, this, "NO LOGS", "No logs available -- Check portal for latest logs", -1);
                dlg.setHasButtons(false);
                dlg.show();

            } else {
                // [03] Populate List View
                ListView lv = findViewById(R.id.LIST_VIEW);

                // Without the list view, nothing is shown and no click handler is set.
                if (lv != null) {
                    lv.setAdapter(new EntityListAdapter(ActivityLogList.this, logs));
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(final AdapterView parent, final View v, final int pPos, final long id) {
                            showLogDetails(logs, parent, v, pPos, id);
                        }
                    });
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(TAG, ex.getMessage());
        }
    }

    /**
     * Shows a trace whose frames are joined by '|', one list row per frame.
     */
    class StackTraceDialog {

        private final Activity activity;
        private final String title;

        public StackTraceDialog(Activity activity, String title) {
            this.activity = activity;
            this.title = title;
        }

        void showItems(String stackTrace) {

            // A trace with no '|' gives a single row. Trailing empty pieces are dropped by split.
            // A null trace throws here, and showLogDetails does not catch it.
            String[] items = stackTrace.split("\\|");

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setItems(items, (dialog, item) -> {
            });

            AlertDialog alert = builder.create();
            alert.show();

            // Hide keyboard displaying AlertDialog
            activity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }
}
