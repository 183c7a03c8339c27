/*
 * Records one MP4 video from the back camera into the file named by the VIDEO_FILE_PATH extra. The
 * first press of the capture button runs StartRecordingTask. Holding the activity's lock, that
 * task unlocks the camera, prepares a MediaRecorder with the size chosen in openCamera and starts
 * it. A second press, or reaching the 45-second limit, stops and releases the recorder, reconnects
 * and releases the camera, and finishes with RESULT_OK. releaseCamera and releaseRecorder are
 * synchronized on the same lock, so onPause cannot tear things down between prepare and start.
 */
package com.mivolix.android.transitcheck.cameras.camera1;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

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

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class Camera1VideoActivity extends BaseActivity implements TextureView.SurfaceTextureListener {
    private AutoFitTextureView textureView;
    private Button captureButton;
    private MediaRecorder mediaRecorder;
    private Camera camera;
    /**
     * Set by openCamera and read by prepareRecorder, so the camera must be opened before recording
     * starts.
     */
    private Camera.Size videoSize;
    private String videoFilePath = null;

    /**
     * recording decides which branch onCaptureClick takes; it becomes true only after the recorder
     * has started.
     */
    private boolean recording = false, allowBackPress = false;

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

    private void onRecorderInfo(MediaRecorder mr, int what, int extra) {
        // The recorder stops on its own at the limit; the simulated click then runs the stop
        // branch, which saves and finishes.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            ToastHelper.showWarning("MAX VIDEO DURATION LIMIT REACHED");
            captureButton.callOnClick();
        }
    }

    private void onRecorderError(MediaRecorder mr, int what, int extra) {
        // Only a dead media server is reported; any other error is ignored.
        if (what == MediaRecorder.MEDIA_ERROR_SERVER_DIED) {
            Toast.makeText(Camera1VideoActivity.this, "MediaRecorder Server Died", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns false if there is no camera, or if prepare throws, in which case the recorder is
     * also released.
     */
    private boolean prepareRecorder() {
        if (camera != null) {
            // The camera must be unlocked so the recorder can use it; camera.reconnect in
            // onCaptureClick takes it back.
            camera.unlock();

            mediaRecorder = new MediaRecorder();
            mediaRecorder.setCamera(camera);
            // MediaRecorder needs this order: sources before the output format, the format before
            // the file, size and encoders, and prepare last.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            mediaRecorder.setOutputFile(videoFilePath);

            // 10,000,000 bits per second at 30 frames per second; setMaxDuration takes
            // milliseconds, so 45000 is 45 seconds.
            mediaRecorder.setVideoEncodingBitRate(10000000);
            mediaRecorder.setVideoFrameRate(30);
            mediaRecorder.setVideoSize(videoSize.width, videoSize.height);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setMaxDuration(45000);

            mediaRecorder.setOnInfoListener((mr, what, extra) -> onRecorderInfo(mr, what, extra));
            mediaRecorder.setOnErrorListener((mr, what, extra) -> onRecorderError(mr, what, extra));

            try {
                mediaRecorder.prepare();
            } catch (IllegalStateException | IOException e) {
                Log.d("Recorder", "Exception preparing MediaRecorder: " + e.getMessage());
                releaseRecorder();

                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Synchronized on the activity, the same lock StartRecordingTask holds while preparing and
     * starting the recorder.
     */
    private synchronized void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    private synchronized void releaseRecorder() {
        if (mediaRecorder != null) {
            // Calling reset before release, then nulling the field, makes a second call a no-op.
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    private static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int rotation    = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees     = 0;

        switch (rotation) {
            case Surface.ROTATION_0   : degrees = 0;   break;
            case Surface.ROTATION_90  : degrees = 90;  break;
            case Surface.ROTATION_180 : degrees = 180; break;
            case Surface.ROTATION_270 : degrees = 270; break;
        }

        // Same angle as in the picture activity: a back camera mounted at 90 with the display at
        // ROTATION_270 gives (90 - 270 + 360) % 360 = 180, and the front-camera branch mirrors the
        // sum.
        camera.setDisplayOrientation((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
            ? (360 - ((info.orientation + degrees) % 360)) % 360 : ((info.orientation - degrees) + 360) % 360
        ));
    }

    /**
     * The recording flag picks the background drawable, one look while recording and another when
     * idle.
     */
    private void setCaptureButtonState(String label, boolean recording) {
        captureButton.setBackground(androidx.core.content.ContextCompat.getDrawable(this, recording ? R.drawable.button_dialog_2 : R.drawable.button_login));
        captureButton.setText(label);
    }

    private void openCamera() {
        // Unlike the picture activity, the display orientation is not set here but in
        // onSurfaceTextureAvailable.
        camera = CameraHelper.openCamera(this);

        if (camera != null) {
            Camera.Parameters cameraParameters = camera.getParameters();
            List<Camera.Size> previewSizes  = cameraParameters.getSupportedPreviewSizes();
            List<Camera.Size> videoSizes    = cameraParameters.getSupportedVideoSizes();
            videoSize = CameraHelper.chooseCameraPreviewSize(videoSizes, previewSizes, textureView.getWidth(), textureView.getHeight());

            CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            profile.videoFrameWidth  = videoSize.width;
            profile.videoFrameHeight = videoSize.height;

            cameraParameters.setPreviewSize(profile.videoFrameWidth, profile.videoFrameHeight);

            List<String> flashModes = cameraParameters.getSupportedFlashModes();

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
        }
    }

    @Override
    public void onBackPressed() {
        if(allowBackPress) {
            setResult(RESULT_CANCELED);
            finish();
        }
        else {
            ToastHelper.showError("MEDIA MUST BE CAPTURED BEFORE PROCEEDING");
        }
    }

    /**
     * While recording, this stops, saves and finishes; otherwise it starts recording in the
     * background, with the button disabled until StartRecordingTask ends.
     */
    public void onCaptureClick(View view) {
        if (recording) {
            captureButton.setEnabled(false);

            try {
                // stop throws a RuntimeException when no data has been recorded yet, as right
                // after start; the recorder is released either way.
                mediaRecorder.stop();
            } catch (RuntimeException r) {
                Log.d("Recorder", "RuntimeException: stop() is called immediately after start()");
            } finally {
                releaseRecorder();
            }

            try {
                // Takes back the camera lock that prepareRecorder gave up.
                camera.reconnect();
            } catch (IOException e) {
                Log.d("Recorder", "Unable to reconnect to camera after using video camera");
            }

            camera.stopPreview();
            camera.release();

            setCaptureButtonState("RECORD", false);

            recording = false;
            setResult(RESULT_OK);
            finish();
        } else {
            captureButton.setEnabled(false);
            new StartRecordingTask().execute(null, null, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera1_video);
        setupToolbar(false, false);

        textureView   = findViewById(R.id.surface_view);
        captureButton = findViewById(R.id.button_capture);

        videoFilePath = getIntent().getStringExtra("VIDEO_FILE_PATH");

        allowBackPress = getIntent().getBooleanExtra("ALLOW_BACK_PRESS", false);

        if (videoFilePath == null || videoFilePath.isEmpty()) {
            throw new IllegalArgumentException("Invalid video path provided");
        }

        // Opened here, and again in onResume only if onPause has released it.
        openCamera();
        textureView   .setSurfaceTextureListener(this);
        
        setToolbarMenuEnabled(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The recorder is released before the camera it uses.
        releaseRecorder();
        releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (camera == null) {
            openCamera();
        }

        long extra = getIntent().getLongExtra("INSPECTION", -1L);

        // An INSPECTION id above 0 fills the title and subtitle from the stored inspection, staff
        // member, vehicle and template; the default of -1 skips this.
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
        if (camera != null) {
            // The orientation is set before the preview starts; a failed setPreviewTexture is
            // logged, and startPreview still runs.
            setCameraDisplayOrientation(this, findBackCameraId(), camera);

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

        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    class StartRecordingTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Holding the activity lock keeps the synchronized releases in onPause from running
            // between prepare and start.
            synchronized (Camera1VideoActivity.this) {
                if (prepareRecorder()) {
                    mediaRecorder.start();
                    recording = true;

                    return true;
                }

                // A no-op if prepareRecorder already released the recorder after a failed prepare.
                releaseRecorder();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure the activity finishes without calling setResult.
            if (!result) {
                finish();
            }

            setCaptureButtonState("STOP", true);
            captureButton.setEnabled(true);
        }
    }
}
