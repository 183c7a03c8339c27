package com.mivolix.core.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import app.core.BaseActivity;
import app.settings.TimeoutFragment;

import com.mivolix.android.safefleet.R;

public final class ActivityTimeout extends BaseActivity {

    /**
     * Starts ActivityMain by class name in a fresh task. CLEAR_TASK removes every activity beneath
     * it, this one included, with no animation.
     */
    public final void returnToMain() {

        Intent intent = new Intent();
        Context ctx = getApplicationContext();
        String pkg = ctx.getPackageName();
        intent.setComponent(new ComponentName(pkg, "com.mivolix.android.transitcheck.activities.ActivityMain"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back always goes to the main screen first, then runs the default back handling.
        returnToMain();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.CONTAINER);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.FRAGMENT_CONTAINER, new TimeoutFragment());
        ft.commit();
        configureScreen(false);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Don't do transition for this activity
        overridePendingTransition(0, 0);
    }
}
