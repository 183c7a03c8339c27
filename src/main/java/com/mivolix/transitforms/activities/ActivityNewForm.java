package com.mivolix.transitforms.activities;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.mivolix.core.ui.EmptyRecyclerView;
import com.mivolix.core.ui.EmptyView;

import app.core.BaseActivity;
import app.core.TransitCheckApplication;
import app.data.forms.FormTemplate;
import app.database.Staff;
import app.form.adapter.ItemAdapter;
import com.mivolix.android.safefleet.R;
import app.util.PrefsStore;

import java.util.Locale;

/**
 * Lists the stored form templates; a template's button opens ActivityForm with it (ItemAdapter).
 */
public class ActivityNewForm extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forms_list);
        setupActionBar(true, false);

        FrameLayout emptyHeader = (FrameLayout) findViewById(R.id.empty_header);
        LinearLayout emptyFooter = (LinearLayout) findViewById(R.id.empty_footer);
        TextView textView = (TextView) findViewById(R.id.header_title);
        textView.setText(getString(R.string.title_new_form));

        EmptyView emptyView = (EmptyView) findViewById(R.id.empty_view);
        emptyView.setEmptyText(getString(R.string.empty_new_form));
        emptyView.setEmptyIconDrawable(R.drawable.ic_empty_edit_forms);
        emptyView.setEmptyViewMode(EmptyView.Mode.MENU);

        EmptyRecyclerView formsRV = (EmptyRecyclerView) findViewById(R.id.forms_recycler_view);
        formsRV.setEmptyViews(emptyHeader, emptyView, emptyFooter);
        formsRV.setLayoutManager(new GridLayoutManager(this, 1));
        formsRV.setAdapter(new ItemAdapter(this,
                FormTemplate.getAllFormTemplates(TransitCheckApplication.getInstance().getReadableDatabase())));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Integer userId = PrefsStore.getInt2("LAST_USER_ID", -1);
        Staff staff = new Staff(TransitCheckApplication.getInstance().getBackupDatabase());
        // The name is shown only when the row loads with both names.
        if (staff.loadRowById(userId.longValue()) && staff.getFirstName() != null && staff.getLastName() != null) {
            setActionBarTitle(staff.getFirstName().toUpperCase(Locale.US) + " " + staff.getLastName().toUpperCase(Locale.US));
        }
    }
}
