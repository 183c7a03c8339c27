/*
 * Captures one still photo with the back camera and writes the JPEG bytes to the path given in the
 * VIDEO_FILE_PATH extra. onCreate wires up the buttons and the TextureView listener; onResume
 * opens the camera and starts the preview once a surface exists, and onPause releases it. Taking a
 * picture runs TakePictureTask, whose JPEG callback switches the screen to review mode and starts
 * SavePictureTask, which writes the file off the UI thread and then shows it rotated like the
 * preview. Accept finishes with RESULT_OK and leaves the file at the caller's path; retake
 * restarts the preview for another shot.
 */
package com.mivolix.android.transitcheck.cameras.camera1;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.activities.BaseActivity;
import com.mivolix.android.transitcheck.cameras.camera2.AutoFitTextureView;
import com.mivolix.android.transitcheck.inspection.Inspection;
import com.mivolix.android.transitcheck.inspection.TemplateStore;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.core.ui.ToastHelper;
import app.database.Staff;
import app.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class Camera1PictureActivity extends BaseActivity implements TextureView.SurfaceTextureListener {
    /**
     * Target file for the JPEG, despite the name; onCreate throws if it is missing or empty.
     */
    private String videoFilePath = null;
    private Button takePictureButton, retakeButton, acceptButton;
    private AutoFitTextureView textureView;
    private ImageView previewImage;
    private Camera camera;
    /**
     * Read from the ALLOW_BACK_PRESS extra; when false, the back key cannot leave before something
     * is captured.
     */
    private boolean allowBackPress = false;

    /**
     * The result carries no data: the caller reads the picture from the path it supplied.
     */
    private void onAcceptClick(View view) {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Nulling the field lets onResume see that a new camera has to be opened.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Combines the sensor's mounting angle with the current display rotation to get the angle the
     * preview must be turned by. Back camera mounted at 90 with the display at ROTATION_90: (90 -
     * 90 + 360) % 360 = 0. Front camera mounted at 270 with ROTATION_0: 270 first, then (360 -
     * 270) % 360 = 90, where the extra step undoes the mirroring.
     */
    private static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        int degrees = 0;

        switch (rotation) {
            case Surface.ROTATION_0   : degrees = 0;   break;
            case Surface.ROTATION_90  : degrees = 90;  break;
            case Surface.ROTATION_180 : degrees = 180; break;
            case Surface.ROTATION_270 : degrees = 270; break;
        }

        int result;

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            // Adding 360 keeps the left operand non-negative, because Java's % takes the sign of
            // the dividend.
            result = (info.orientation - degrees + 360) % 360;
        }

        camera.setDisplayOrientation(result);
    }

    /**
     * Camera.Parameters is a copy, so the size and flash choices take effect only at
     * setParameters. The CamcorderProfile only carries the chosen width and height into
     * setPreviewSize.
     */
    private void openCamera() {
        camera = Camera.open(findBackCameraId());

        if (camera != null) {
            Camera.Parameters cameraParameters = camera.getParameters();
            List<Camera.Size> previewSizes  = cameraParameters.getSupportedPreviewSizes();
            List<Camera.Size> videoSizes    = cameraParameters.getSupportedVideoSizes();

            // Chosen by CameraHelper from both supported size lists and the view's current width
            // and height.
            Camera.Size videoSize = CameraHelper.chooseCameraPreviewSize(videoSizes, previewSizes, textureView.getWidth(), textureView.getHeight());

            CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            profile.videoFrameWidth  = videoSize.width;
            profile.videoFrameHeight = videoSize.height;

            cameraParameters.setPreviewSize(profile.videoFrameWidth, profile.videoFrameHeight);

            List<String> flashModes = cameraParameters.getSupportedFlashModes();

            // Flash preference is auto, then torch, then on; a device that reports no modes, or
            // none of these three, keeps its default.
            if (flashModes != null) {
                if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                }
            }

            camera.setParameters(cameraParameters);
            setCameraDisplayOrientation(this, findBackCameraId(), camera);
        }
    }

    /**
     * true shows the live preview and re-enables the capture button that onTakePictureClick
     * disabled; false hides the preview and shows the saved image with retake and accept.
     */
    private void setPreviewMode(boolean value) {
        if (value) {
            takePictureButton.setEnabled(true);
            takePictureButton.setVisibility(View.VISIBLE);
            textureView     .setVisibility(View.VISIBLE);
            retakeButton    .setVisibility(View.GONE);
            acceptButton    .setVisibility(View.GONE);
            previewImage    .setVisibility(View.GONE);
        } else {
            takePictureButton.setVisibility(View.GONE);
            textureView     .setVisibility(View.GONE);
            previewImage    .setVisibility(View.VISIBLE);
            retakeButton    .setVisibility(View.VISIBLE);
            acceptButton    .setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the index of the first back-facing camera, or -1 if there is none.
     */
    private int findBackCameraId() {
        int index = -1;
        int num = Camera.getNumberOfCameras();

        for (int idx = 0; idx < num; idx ++) {
            Camera.CameraInfo cInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(idx, cInfo);

            if (cInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                Log.d("Recorder", "Camera found");
                index = idx;

                break;
            }
        }

        return index;
    }



    /**
     * Called from jpegCallback; review mode is shown before the file is written, and the image
     * appears once SavePictureTask finishes.
     */
    private void onPictureTaken(byte[] data, Camera camera) {
        setPreviewMode(false);

        new SavePictureTask().execute(data);
    }
    
    private void onTakePictureClick(View view) {
        // Disabled so repeated taps cannot request a second picture; setPreviewMode(true) enables
        // it again.
        takePictureButton.setEnabled(false);
        new TakePictureTask().execute(null, null, null);
    }

    private void onRetakeClick(View view) {
        setPreviewMode(true);
        // The preview stops after a picture is taken, so it must be restarted here for the next
        // shot.
        camera.startPreview();
    }

    @Override
    public void onBackPressed() {
        // Cancelling is possible only when the caller allowed it; otherwise the user stays on the
        // screen and sees an error.
        if(allowBackPress) {
            setResult(RESULT_CANCELED);
            finish();
        }
        else {
            ToastHelper.showError("MEDIA MUST BE CAPTURED BEFORE PROCEEDING");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera1_picture);
        setupToolbar(false, false);

        videoFilePath = getIntent().getStringExtra("VIDEO_FILE_PATH");
        allowBackPress = getIntent().getBooleanExtra("ALLOW_BACK_PRESS", false);

        // A missing or empty path aborts creation with an exception, because there would be
        // nowhere to save the picture.
        if (videoFilePath == null || videoFilePath.isEmpty()) {
            throw new IllegalArgumentException("Invalid video path provided");
        }

        textureView     = findViewById(R.id.surface_view);
        takePictureButton = findViewById(R.id.btn_take_picture);

        takePictureButton.setOnClickListener(view -> onTakePictureClick(view));

        retakeButton = findViewById(R.id.btn_retake_picture);
        retakeButton.setOnClickListener(view -> onRetakeClick(view));

        acceptButton = findViewById(R.id.btn_accept_picture);
        acceptButton.setOnClickListener(view -> onAcceptClick(view));

        previewImage    = findViewById(R.id.previewImage);

        videoFilePath   = getIntent().getStringExtra("VIDEO_FILE_PATH");
        textureView     .setSurfaceTextureListener(this);
        setPreviewMode(true);
        
        setToolbarMenuEnabled(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // camera is null on the first start and after onPause has released it.
        if (camera == null) {
            openCamera();

            // If the surface already exists, as when returning from a pause, its listener will not
            // fire again, so the preview is connected here by hand.
            if (textureView.isAvailable()) {
                onSurfaceTextureAvailable(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
            }
        }

        // An INSPECTION id above 0 loads the inspection with its staff member, vehicle and
        // template, puts them in the title and shows the upper-cased template name as the
        // subtitle; the default of -1 skips all of this.
        long extra = getIntent().getLongExtra("INSPECTION", -1L);

        if(extra > 0) {
            SQLiteDatabase database = AppReve.getInstance2().getBackupDatabase();
            Staff ee = new Staff(database);
            Vehicle vehicle = new Vehicle(database);
            Inspection inspection = new Inspection(database);

            if (inspection.loadInsp(extra)) {
                ee.loadById(inspection.getUserId());
                vehicle.loadById(inspection.getVehicleId());
                updateTitle(inspection, ee, vehicle);

                TemplateStore template = new TemplateStore(database);
                template.loadTemplate(inspection.getTemplateId());
                setSubtitleText(template.getName().toUpperCase(Locale.US));
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A failed setPreviewTexture is recorded and logged, and startPreview is still attempted.
        if (camera != null) {
            try {
                camera.setPreviewTexture(surface);
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal("Recorder", e.getMessage());
            }

            camera.startPreview();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
        }

        // Returning true tells the TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Recomputes the preview angle whenever the surface size changes.
        setCameraDisplayOrientation(this, findBackCameraId(), camera);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) { }

    /**
     * Only the JPEG callback does any work; the shutter and raw callbacks are empty.
     */
    private final Camera.ShutterCallback shutterCallback = () -> { };
    private final Camera.PictureCallback rawCallback = (data, camera) -> { };
    private final Camera.PictureCallback jpegCallback = (data, camera) -> onPictureTaken(data, camera);

    class TakePictureTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // takePicture returns immediately; the picture arrives later through jpegCallback.
            camera.takePicture(shutterCallback, rawCallback, jpegCallback);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    private class SavePictureTask extends AsyncTask<byte[], Void, Void> {

        @Override
        protected Void doInBackground(byte[]... datas) {
            try {
                File file = new File(videoFilePath);
                // The stream overwrites any existing file at the path.
                FileOutputStream stream = new FileOutputStream(file);
                stream.write(datas[0]);
                stream.flush();
                stream.close();

                // Views may only be changed on the UI thread, so both the success and the failure
                // paths are posted there.
                runOnUiThread(() -> showPicture(file));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                runOnUiThread(this::onSaveFailed);
            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(this::onSaveFailed);
            }

            return null;
        }

        /**
         * Returns to the live preview so the user can try again.
         */
        private void onSaveFailed() {
            ToastHelper.showError("PICTURE COULD NOT BE SAVED");
            setPreviewMode(true);
            if (camera != null) {
                camera.startPreview();
            }
        }

        /**
         * Uses the same angle formula as setCameraDisplayOrientation, so the photo is shown turned
         * the way the preview was.
         */
        private void showPicture(File file) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());

            previewImage.setImageBitmap(bitmap);

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(findBackCameraId(), info);

            int rotation = Camera1PictureActivity.this.getWindowManager().getDefaultDisplay().getRotation();
            int degrees = 0;

            switch (rotation) {
                case Surface.ROTATION_0   : degrees = 0;   break;
                case Surface.ROTATION_90  : degrees = 90;  break;
                case Surface.ROTATION_180 : degrees = 180; break;
                case Surface.ROTATION_270 : degrees = 270; break;
            }

            int result;

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                result = (info.orientation - degrees + 360) % 360;
            }

            previewImage.setRotation(result);
        }
    }
}
