/*
 * Receives a note, a replacement flag and a serial number through the launching intent and hosts
 * SFQAFragment, which can read these values through the public getters. The values are read in
 * onCreate before the fragment transaction is committed, and pressing back returns RESULT_CANCELED
 * with an empty intent.
 */
package com.mivolix.android.transitcheck.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.activities.fragments.SFQAFragment;

public final class ActivitySFQAExtra
  extends BaseActivity {
  private String note = "";
  private String requireReplacement = "";
  private String serialNumber = "";

  public final String getNote() {
    return this.note;
  }

  public final String getRequireReplacement() {
    return this.requireReplacement;
  }

  public final String getSerialNumber() {
    return this.serialNumber;
  }

  @Override
  public void onBackPressed() {
    setResult(RESULT_CANCELED, new Intent());
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_post_item_repair);

    Intent intent = getIntent();
    // String.valueOf turns a missing extra, or a missing intent, into the text "null", so none of
    // the three fields is ever a null reference after onCreate.
    this.note = String.valueOf(intent != null ? intent.getStringExtra("NOTE") : null);
    intent = getIntent();
    this.requireReplacement = String.valueOf(intent != null ? intent.getStringExtra("REQUIRE_REPLACEMENT") : null);
    intent = getIntent();
    this.serialNumber = String.valueOf(intent != null ? intent.getStringExtra("SERIAL_NUMBER") : null);
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.post_item_repair_container, new SFQAFragment());
    transaction.commit();
  }
}
