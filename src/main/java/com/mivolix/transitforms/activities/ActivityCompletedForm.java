/*
 * Shows one completed form read-only, with signatures displayed. The form arrives as a JSON string
 * in an intent extra, FormLoader turns it into a FormSummary, and ItemListView builds one view per
 * value for the recycler view. If the JSON cannot be parsed, the list is never set up and the
 * screen stays empty. onResume titles the action bar with the current user's name.
 */
package com.mivolix.transitforms.activities;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.BaseActivity;
import app.core.TransitCheckApplication;
import app.database.Staff;
import app.form.adapter.ViewListAdapter;
import app.form.builder.ItemListView;
import app.form.loader.FormLoader;
import app.forms.model.FormSummary;
import com.mivolix.android.safefleet.R;
import app.util.PrefsStore;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCompletedForm extends BaseActivity {


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_completed_form);

        setupActionBar(true, false);

        // Get the form data
        String data = getIntent().getStringExtra(this.getString(R.string.extra_form_data));
        JSONObject json = null;
        // Malformed JSON is only logged, leaving json null so the form is skipped below.
        try {
            json = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FormSummary form = null;
        if(json != null) {
            FormLoader loader = new FormLoader(json);
            loader.getFormFields();
            // getForm is read only after getFormFields has run on the same loader.
            form =  loader.getForm();
        }

        // Create the list to view the form
        if( form != null){
            List<Object> items = form.getValues();
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.form_recycler_view);
            recyclerView.setHasFixedSize(true);
            // The override always allows vertical scrolling.
            LinearLayoutManager layoutManager = new LinearLayoutManager(this) {
                @Override
                public boolean canScrollVertically() {
                    return true;
                }
            };
            recyclerView.setLayoutManager(layoutManager);
            // SHOW_SIGNATURE is the view mode passed so that the built views include signature
            // items.
            ItemListView itemList = new ItemListView(this, this, ItemListView.ViewMode.SHOW_SIGNATURE);
            ViewListAdapter adapter = new ViewListAdapter(itemList.buildViews(items));
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setAdapter(adapter);
        }
    }


    @Override
    protected void onResume(){
        super.onResume();
        // Set current user back to action bar
        Integer user_id = PrefsStore.getInt2("LAST_USER_ID", -1);
        Staff staff = new Staff(TransitCheckApplication.getInstance().getBackupDatabase());
        staff.loadRowById(user_id.longValue());
        String fname = staff.getFirstName();
        String lname = staff.getLastName();
        String text = fname.toUpperCase(Locale.US) + " " + lname.toUpperCase(Locale.US);
        setActionBarTitle(text);

    }

}
