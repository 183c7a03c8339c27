package com.mivolix.core.camerakt;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import app.core.BaseActivity;

import com.mivolix.core.ui.ToastHelper;

import com.mivolix.android.safefleet.R;

public final class CameraKTActivity extends BaseActivity {
    public String mVideoPath;
    private boolean allowBackPress = true;

    public final String getVideoPath() {
        return this.mVideoPath;
    }

    @Override
    public void onBackPressed() {
        // Back works only when the launching intent set ALLOW_BACK_PRESS to true. It then closes
        // with result code 0. Otherwise it shows an error and stays open.
        if (this.allowBackPress) {
            this.setResult(0);
            this.finish();
        } else {
            ToastHelper.showError("MEDIA MUST BE CAPTURED BEFORE PROCEEDING");
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.CAMERA);
        // A missing VIDEO_FILE_PATH becomes an empty string, so getVideoPath gives "" rather than
        // null when no path was passed.
        String videoPath = this.getIntent().getStringExtra("VIDEO_FILE_PATH");
        if (videoPath == null) {
            videoPath = "";
        }

        this.mVideoPath = videoPath;
        this.allowBackPress = this.getIntent().getBooleanExtra("ALLOW_BACK_PRESS", false);
        this.configureScreen(false);
        this.configureSidebar(false, false);
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.FRAGMENT_CONTAINER, new CameraFragment());
        ft.commit();
    }
}
