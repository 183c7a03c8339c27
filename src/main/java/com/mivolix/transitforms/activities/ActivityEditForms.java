/*
 * Builds the in-progress forms list in onResume rather than onCreate, so every return to this
 * screen re-queries the database. The rebuilt list reflects forms edited, finished or deleted
 * elsewhere. Each resume reads the user id from SharedPreferences, loads that user's started
 * forms, sorts them and sets a fresh FormsAdapter. It also redoes the empty-view setup and logo,
 * then titles the bar from PrefsStore's LAST_USER_ID. onCreate only sets the layout and action
 * bar.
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
import app.data.forms.FormEdit;
import app.database.Staff;
import app.form.adapter.FormsAdapter;
import com.mivolix.android.safefleet.R;
import app.util.PrefsStore;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lists the in-progress forms started by the current user, newest first.
 */
public class ActivityEditForms extends BaseActivity {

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

        // Loading is left to onResume, which runs after this on first launch as well.
        setupActionBar(true, false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Database connection
        SQLiteDatabase db = TransitCheckApplication.getInstance().getReadableDatabase();

        // Load Shared Preferences
        SharedPreferences preferences = this.getSharedPreferences(getString(R.string.preferences_name),
                Context.MODE_PRIVATE);
        // When no user id is stored, -1 is used and the query runs with that value.
        int user_id = preferences.getInt(getString(R.string.pref_user_id), -1);

        // List of forms
        List<FormEdit> formsList = FormEdit.getFormsByStartedById(db, user_id);
        // Swapped arguments give newest first: a form started later than another compares as
        // smaller, so it sorts ahead.
        Collections.sort(formsList, new Comparator<FormEdit>() {
            @Override
            public int compare(FormEdit o1, FormEdit o2) {
                return o2.getStartedDate().compareTo(o1.getStartedDate());
            }
        });

        // Generate the Empty View
        FrameLayout emptyHeader = (FrameLayout) findViewById(R.id.empty_header);
        LinearLayout emptyFooter = (LinearLayout) findViewById(R.id.empty_footer);
        TextView textView = (TextView) findViewById(R.id.header_title);
        textView.setText(getString(R.string.title_edit_forms));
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

        // Show the empty view in the recylerview if no in-progress forms exist
        EmptyView emptyView = (EmptyView) findViewById(R.id.empty_view);
        emptyView.setEmptyText(getString(R.string.empty_edit_forms));
        emptyView.setEmptyIconDrawable(R.drawable.ic_empty_edit_forms);
        emptyView.setEmptyViewMode(EmptyView.Mode.MENU);

        // Show List of forms
        EmptyRecyclerView formsRV = (EmptyRecyclerView) findViewById(R.id.forms_recycler_view);
        // The header, empty view and footer are handed to the recycler view along with the list
        // they frame.
        formsRV.setEmptyViews(emptyHeader, emptyView, emptyFooter);
        formsRV.setHasFixedSize(true);
        formsRV.setLayoutManager(new GridLayoutManager(this, 1));
        // A new adapter is created on every resume, replacing the previous one with freshly loaded
        // forms.
        formsRV.setAdapter(new FormsAdapter(formsList, this));

        // Set current user
        Integer user_id2 = PrefsStore.getInt2("LAST_USER_ID", -1);
        Staff staff = new Staff(TransitCheckApplication.getInstance().getBackupDatabase());
        staff.loadRowById(user_id2.longValue());
        String fname = staff.getFirstName();
        String lname = staff.getLastName();
        String text2 = fname.toUpperCase(Locale.US) + " " + lname.toUpperCase(Locale.US);
        setActionBarTitle(text2);
    }

}
