/*
 * Copies four text extras from the launching intent into fields that other code holding this
 * activity can read through getters, then shows PostRepairFragment in its container. Pressing back
 * sets RESULT_CANCELED with an empty intent before closing.
 */
package com.mivolix.android.transitcheck.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.activities.fragments.PostRepairFragment;

public final class ActivityPostRepair extends BaseActivity {
    private String note = "";
    private String repairType = "";
    private String warrantyStatus = "";
    private String rmaNumber = "";

    public final String getNote() {
        return this.note;
    }

    public final String getRepairType() {
        return this.repairType;
    }

    public final String getRmaNumber() {
        return this.rmaNumber;
    }

    public final String getWarrantyStatus() {
        return this.warrantyStatus;
    }

    @Override
    public void onBackPressed() {
        this.setResult(RESULT_CANCELED, new Intent());
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_post_item_repair);
        Intent result = this.getIntent();
        // String.valueOf turns a missing extra, or a null intent, into the four-letter text "null"
        // rather than an empty string. So the "" defaults are always replaced in onCreate.
        this.note = String.valueOf(result != null ? result.getStringExtra("NOTE") : null);

        result = getIntent();
        this.repairType = String.valueOf(result != null ? result.getStringExtra("REPAIR TYPE") : null);
        result = getIntent();
        this.warrantyStatus = String.valueOf(result != null ? result.getStringExtra("WARRANTY STATUS") : null);
        result = getIntent();
        this.rmaNumber = String.valueOf(result != null ? result.getStringExtra("RMA NUMBER") : null);
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        // replace() removes any fragment already in the container, so a recreated activity still
        // ends up holding one PostRepairFragment there.
        transaction.replace(R.id.post_item_repair_container, new PostRepairFragment());
        transaction.commit();
    }
}
