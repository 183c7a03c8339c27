/*
 * Builds the completed-forms list once, in onCreate. It reads the user id from the app's
 * SharedPreferences, loads that user's completed forms, sorts them and hands them to
 * CompletedFormsAdapter. The header, empty-view and footer layout is prepared with the agency
 * logo. Because loading happens only in onCreate, returning to this screen does not refresh the
 * list. onResume only retitles the bar, using the LAST_USER_ID value from PrefsStore, which is a
 * separate source from the preference used to filter the forms.
 */
package com.mivolix.transitforms.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.mivolix.core.ui.EmptyRecyclerView;
import com.mivolix.core.ui.EmptyView;

import app.core.BaseActivity;
import app.core.TransitCheckApplication;
import app.data.forms.FormCompleted;
import app.database.Staff;
import app.form.adapter.CompletedFormsAdapter;
import com.mivolix.android.safefleet.R;
import app.util.PrefsStore;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lists the forms completed by the current user, newest first.
 */
public class ActivityCompletedForms extends BaseActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish is called after the default back handling has run.
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the layout
        setContentView(R.layout.activity_forms_list);

        setupActionBar(true, false);

        // Database connection
        SQLiteDatabase db = TransitCheckApplication.getInstance().getReadableDatabase();

        // Load Shared Preferences
        SharedPreferences preferences = this.getSharedPreferences(getString(R.string.preferences_name),
                Context.MODE_PRIVATE);
        // When no user id is stored, -1 is used and the query runs with that value.
        int user_id = preferences.getInt(getString(R.string.pref_user_id), -1);

        // Get List of completed forms
        List<FormCompleted> formsList = FormCompleted.getFormsByCompletedById(db, user_id);
        // The arguments are swapped to sort newest first: if o1 completed earlier than o2,
        // o2.compareTo(o1) is positive, so o2 sorts ahead.
        Collections.sort(formsList, new Comparator<FormCompleted>() {
            @Override
            public int compare(FormCompleted o1, FormCompleted o2) {
                return o2.getCompletedDate().compareTo(o1.getCompletedDate());
            }
        });

        // Generate the Empty View
        FrameLayout emptyHeader = (FrameLayout) findViewById(R.id.empty_header);
        LinearLayout emptyFooter = (LinearLayout) findViewById(R.id.empty_footer);
        TextView textView = (TextView) findViewById(R.id.header_title);
        textView.setText(getString(R.string.title_completed_forms));
        // The logo view is looked up inside the empty header rather than the whole layout.
        ImageView logoView = (ImageView) emptyHeader.findViewById(R.id.logo_image);

        // Show Agency Logo
        File file = new File(getExternalFilesDir(null), "logo_icon_icon.png");
        // The logo is applied only if the file exists and decodes to a bitmap. Otherwise the
        // layout's default image stays.
        if (file.exists()) {
            Bitmap icon = BitmapFactory.decodeFile(file.getAbsolutePath());
            if(icon != null){
                logoView.setImageBitmap(icon);
            }
        }

        // Show the empty view in the recylerview if no completed forms exist
        EmptyView emptyView = (EmptyView) findViewById(R.id.empty_view);
        emptyView.setEmptyText(getString(R.string.empty_completed_forms));
        emptyView.setEmptyIconDrawable(R.drawable.ic_empty_completed_forms);
        emptyView.setEmptyViewMode(EmptyView.Mode.MENU);

        // Show List of forms
        EmptyRecyclerView formsRV = (EmptyRecyclerView) findViewById(R.id.forms_recycler_view);
        // The header, empty view and footer are handed to the recycler view along with the list
        // they frame.
        formsRV.setEmptyViews(emptyHeader, emptyView, emptyFooter);
        formsRV.setHasFixedSize(true);
        // A grid with one column lays the forms out as a single-column list.
        formsRV.setLayoutManager(new GridLayoutManager(this, 1));
        formsRV.setAdapter(new CompletedFormsAdapter(formsList, this));

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set current user
        Integer user_id = PrefsStore.getInt2("LAST_USER_ID", -1);
        // The staff name comes from the backup database, and -1 is used when LAST_USER_ID is
        // unset.
        Staff staff = new Staff(TransitCheckApplication.getInstance().getBackupDatabase());
        staff.loadRowById(user_id.longValue());
        String fname = staff.getFirstName();
        String lname = staff.getLastName();
        String text = fname.toUpperCase(Locale.US) + " " + lname.toUpperCase(Locale.US);
        setActionBarTitle(text);

    }

}
