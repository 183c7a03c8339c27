package com.mivolix.core.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import app.core.BaseActivity;
import app.settings.SettingsFragment;

import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;

/**
 * Hosts SettingsFragment in the shared container layout. Unlike the other screens here, it sets up
 * no sidebar or screen configuration.
 */
public final class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.CONTAINER);
        FragmentTransaction ft = F().a();
        ft.m(ViewIds.FRAGMENT_CONTAINER, new SettingsFragment());
        ft.f();
    }
}
