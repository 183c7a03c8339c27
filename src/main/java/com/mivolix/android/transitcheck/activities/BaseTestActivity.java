/*
 * Shared base for screens that use the activity_base_test layout. onCreate sets that layout, so
 * subclasses can find its views right after super.onCreate. It also loads the header logo from a
 * file, then from a fallback file, then from a bundled drawable.
 */
package com.mivolix.android.transitcheck.activities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.ui_ux.InspectionToolbar;
import com.mivolix.android.transitcheck.ui_ux.MainteanceItemText;

import app.util.Logger;

import java.io.File;

/**
 * Base activity for screens using the test layout
 */
@SuppressLint("Registered")
public class  BaseTestActivity extends BaseActivity {

    /**
     * The previous item header
     */
    MainteanceItemText previousItemText;

    /**
     * the inspection toolbar
     */
    InspectionToolbar toolbar;

    /**
     * Set by loadLogo or bindViews; loadLogoResource draws into it.
     */
    private ImageView logoView = null;
    TextView headerText = null;
    TextView locationText = null;

    /**
     * Requires bindViews to have set toolbar first.
     */
    void showToolbar() { toolbar.setVisibility(View.VISIBLE);  }

    /**
     * Returns true only when a bitmap from a file was shown; falling back to the drawable still
     * returns false. Example: primary and fallback files both missing, so the nested call draws
     * the drawable and returns false, and this call then draws it and returns false. A file that
     * exists but cannot be decoded returns false without trying the fallback.
     */
    boolean loadLogo(String logoPath ) {

        boolean bOutcome = false;

        try {
            File logoFile = new File(logoPath);
            logoView = findViewById(R.id.ivLogo);
            if (logoFile.exists()) {
                Bitmap logoBitmap = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
                if (logoBitmap != null && logoView != null) {
                    logoView.setImageBitmap(logoBitmap);
                    bOutcome = true;
                }
            } else {

                // The fallback file sits in the app-specific external files directory.
                File fallbackFile = new File(getExternalFilesDir(null), "logo_icon_icon.png");

                //  Try the fallback logo only once, never on the fallback itself
                if (!fallbackFile.getAbsolutePath().equals(logoFile.getAbsolutePath())
                        && loadLogo(fallbackFile.getAbsolutePath())) {
                    bOutcome = true;
                } else {
                    loadLogoResource(R.drawable.ic_transitcheck_logo_icon);
                }
            }
        }

        catch (Exception ex) {
            Logger.logFatal("BaseTest", ex.getMessage());
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        return bOutcome;
    }

    @SuppressWarnings("all")
    void loadLogoResource(Integer resource) {

        try {
            // Non-positive resource IDs are ignored.
            if (resource > 0) {
                Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), resource);

                if (logoBitmap != null) {
                    logoView.setImageBitmap(logoBitmap);
                }
            }
        }

        catch ( Exception ex ) {
            Logger.logFatal("BaseTest", ex.getMessage());
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Caches views from activity_base_test, so that layout must be set first.
     */
    void bindViews() {
        logoView = findViewById(R.id.ivLogo);
        locationText = findViewById(R.id.tvTestLocation);
        headerText = findViewById(R.id.tvTestHeader);
        previousItemText = findViewById(R.id.previousItemText);

        //  Handle the base test toolbar
        toolbar = findViewById(R.id.inspectionToolbar);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_test);
    }
}
