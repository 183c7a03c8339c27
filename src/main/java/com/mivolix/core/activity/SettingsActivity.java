package com.mivolix.core.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import app.core.BaseActivity;
import app.settings.SettingsFragment;

import com.mivolix.android.safefleet.R;

/**
 * Hosts SettingsFragment in the shared container layout. Unlike the other screens here, it sets up
 * no sidebar or screen configuration.
 */
public final class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.CONTAINER);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.FRAGMENT_CONTAINER, new SettingsFragment());
        ft.commit();
    }
}
