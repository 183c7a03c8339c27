/*
 * Shows a camera preview that scans for barcodes and returns the first one found to the caller.
 * onCreate reads the AutoFocus and UseFlash extras and builds a CameraSource around a barcode
 * detector whose MultiProcessor creates a BarcodeProcessor for each new barcode; onResume starts
 * the preview and onPause stops it. When a processor sees a new barcode it calls onBarcodeDetected
 * here, which plays a beep, returns the barcode's display value under SCAN_RESULT with RESULT_OK,
 * and finishes. The flash button rebuilds the camera source with the torch toggled and restarts
 * the preview.
 */
package com.mivolix.core.reader;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.core.BaseActivity;
import app.core.TransitCheckApplication;
import app.res.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.mivolix.core.reader.camera.CameraSource;
import com.mivolix.core.reader.camera.CameraSourcePreview;

import java.io.IOException;

public final class BarcodeCaptureActivity extends BaseActivity implements BarcodeProcessor.BarcodeUpdateListener {
    private static final String LOG_TAG = BarcodeCaptureActivity.class.getSimpleName();

    /**
     * Replaced by each startCamera call and set to null when starting it fails; restarts skip it
     * until a new one is built.
     */
    private CameraSource cameraSource;
    private CameraSourcePreview cameraPreview;
    /**
     * Mirrors the torch state of the current camera source. It starts from the UseFlash extra and
     * flips on each button press.
     */
    private boolean flashOn = false;

    Button flashButton;

    @SuppressLint("InlinedApi")
    private void startCamera(final boolean autoFocus, final boolean useFlash) {
        // The detector is built on the application context, while the tracker factory gets this
        // activity, which BarcodeProcessor needs as its listener.
        Context context = TransitCheckApplication.getInstance().getApplicationContext();

        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(this);
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());

        // A detector that isn't operational yet is still used. Only a warning is logged, plus a
        // toast when the low-storage sticky broadcast is present, which registerReceiver returns
        // when called with a null receiver.
        if (!barcodeDetector.isOperational()) {
            Log.w(LOG_TAG, "Detector dependencies are not yet available.");

            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            boolean hasLowStorage = registerReceiver(null, lowStorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, "Low Storage Error", Toast.LENGTH_LONG).show();
            }
        }

        CameraSource.CameraSourceBuilder cameraSourceBuilder = new CameraSource.CameraSourceBuilder(
                getApplicationContext(), barcodeDetector);
        cameraSourceBuilder.setFacing(0);
        cameraSourceBuilder.setRequestedPreviewSize(1600, 1024);
        cameraSourceBuilder.setRequestedFps(15.0f);

        if (Build.VERSION.SDK_INT >= 14)
            cameraSourceBuilder.setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);

        cameraSourceBuilder.setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null);
        this.cameraSource = cameraSourceBuilder
                .build();
    }

    /**
     * Each press stops the preview, builds a new source with the flash flipped and autofocus
     * always on, then restarts it. For example, with flashOn true the source is rebuilt with
     * useFlash false and the button shows flash_off.
     */
    private void onFlashButtonClick(View view) {
        if (this.flashOn) {
            this.flashButton.setBackground(ContextCompat.getDrawable(BarcodeCaptureActivity.this, R.drawable.flash_off));
            this.flashButton.setText("TURN ON FLASH");
            this.cameraPreview.stop();
            this.flashOn = false;
            this.startCamera(true, false);
        } else {
            this.flashButton.setBackground(ContextCompat.getDrawable(BarcodeCaptureActivity.this, R.drawable.flash_on));
            this.flashButton.setText("TURN OFF FLASH");
            this.cameraPreview.stop();
            this.flashOn = true;
            this.startCamera(true, true);
        }
        this.restartCameraSource();
    }

    private void restartCameraSource() {
        // Missing or outdated Play services only shows an error dialog with request code 9001; the
        // preview start below is attempted anyway.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(BarcodeCaptureActivity.this, code, 9001);
            if (dlg != null) dlg.show();
        }

        if (this.cameraSource != null) {
            try {
                // On IOException the source is released and cleared, so the camera isn't held and
                // later calls don't retry the failed source.
                cameraPreview.start(this.cameraSource);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Unable to start camera source.", e);
                this.cameraSource.release();
                this.cameraSource = null;
            }
        }
    }

    @Override
    public void onBarcodeDetected(Barcode barcode) {
        Intent data = new Intent();
        // Only the display value is returned, and the first barcode reported ends the activity.
        MediaPlayer mp = MediaPlayer.create(this, R.raw.beep);
        mp.start();
        data.putExtra("SCAN_RESULT", barcode.displayValue);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.barcode_capture);

        this.cameraPreview = (CameraSourcePreview) findViewById(R.id.preview);

        this.flashButton = (Button) findViewById(R.id.flash_button);
        this.flashButton.setOnClickListener(v -> this.onFlashButtonClick(v));

        boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
        boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);
        this.flashOn = useFlash;

        if (useFlash) {
            this.flashButton.setBackground(ContextCompat.getDrawable(BarcodeCaptureActivity.this, R.drawable.flash_on));
            this.flashButton.setText("TURN OFF FLASH");
        }

        // Only builds the camera source; the preview starts in onResume, which follows onCreate.
        startCamera(autoFocus, useFlash);
    }

    @Override
    protected void onDestroy() {
        if (this.cameraPreview != null) {
            this.cameraPreview.release();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (this.cameraPreview != null) {
            this.cameraPreview.stop();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.restartCameraSource();
    }
}
