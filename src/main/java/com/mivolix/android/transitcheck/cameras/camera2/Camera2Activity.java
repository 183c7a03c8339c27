package com.mivolix.android.transitcheck.cameras.camera2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.activities.BaseActivity;
import com.mivolix.android.transitcheck.inspection.Inspection;
import com.mivolix.android.transitcheck.inspection.TemplateStore;
import com.mivolix.android.transitcheck.inspection.Vehicle;
import com.mivolix.core.ui.ToastHelper;
import app.database.Staff;
import app.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Camera2 capture into the VIDEO_FILE_PATH extra: one JPEG photo (CAPTURE_TYPE 0, RESULT_OK from
 * the Accept button) or one MP4 clip (CAPTURE_TYPE 1, RESULT_OK when the recording stops). It uses
 * the Camera1 screens' layouts.
 */
public class Camera2Activity extends BaseActivity implements TextureView.SurfaceTextureListener {
    private static final String TAG = "Camera2Activity";

    private String videoFilePath = null;
    private boolean videoMode = false, recording = false, allowBackPress = false;
    private AutoFitTextureView textureView;
    private Button takePictureButton, retakeButton, acceptButton, captureButton;
    private ImageView previewImage;

    private CameraDevice cameraDevice;
    private CameraCaptureSession session;
    private ImageReader imageReader;
    private MediaRecorder mediaRecorder;
    private Size previewSize, captureSize;
    private int sensorOrientation;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Logger.logError(TAG, "Camera error " + error);
            camera.close();
            cameraDevice = null;
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoMode = getIntent().getIntExtra("CAPTURE_TYPE", 0) == 1;
        setContentView(videoMode ? R.layout.activity_camera1_video : R.layout.activity_camera1_picture);
        setupToolbar(false, false);

        videoFilePath = getIntent().getStringExtra("VIDEO_FILE_PATH");
        allowBackPress = getIntent().getBooleanExtra("ALLOW_BACK_PRESS", false);

        if (videoFilePath == null || videoFilePath.isEmpty()) {
            throw new IllegalArgumentException("Invalid video path provided");
        }

        textureView = findViewById(R.id.surface_view);
        if (videoMode) {
            captureButton = findViewById(R.id.button_capture);
        } else {
            takePictureButton = findViewById(R.id.btn_take_picture);
            takePictureButton.setOnClickListener(view -> takePicture());
            retakeButton = findViewById(R.id.btn_retake_picture);
            retakeButton.setOnClickListener(view -> setPreviewMode(true));
            acceptButton = findViewById(R.id.btn_accept_picture);
            acceptButton.setOnClickListener(view -> {
                setResult(RESULT_OK);
                finish();
            });
            previewImage = findViewById(R.id.previewImage);
            setPreviewMode(true);
        }
        textureView.setSurfaceTextureListener(this);

        setToolbarMenuEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());

        if (textureView.isAvailable()) {
            openCamera(textureView.getWidth(), textureView.getHeight());
        }

        long extra = getIntent().getLongExtra("INSPECTION", -1L);

        if (extra > 0) {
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
    protected void onPause() {
        closeCamera();
        backgroundThread.quitSafely();
        backgroundThread = null;
        backgroundHandler = null;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (allowBackPress) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            ToastHelper.showError("MEDIA MUST BE CAPTURED BEFORE PROCEEDING");
        }
    }

    private void setPreviewMode(boolean value) {
        takePictureButton.setEnabled(value);
        takePictureButton.setVisibility(value ? View.VISIBLE : View.GONE);
        textureView.setVisibility(value ? View.VISIBLE : View.GONE);
        previewImage.setVisibility(value ? View.GONE : View.VISIBLE);
        retakeButton.setVisibility(value ? View.GONE : View.VISIBLE);
        acceptButton.setVisibility(value ? View.GONE : View.VISIBLE);
    }

    /**
     * The back camera (else the first one), its largest JPEG size (photo) or largest recorder size
     * up to 1080p (video), and the largest preview size of the same shape.
     */
    private void openCamera(int width, int height) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ToastHelper.showError("CAMERA PERMISSION REQUIRED");
            finish();
            return;
        }
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] ids = manager.getCameraIdList();
            if (ids.length == 0) {
                ToastHelper.showError("NO CAMERA FOUND");
                finish();
                return;
            }
            String cameraId = ids[0];
            for (String id : ids) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    break;
                }
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = orientation != null ? orientation : 0;
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] captureSizes = map != null ? (videoMode ? map.getOutputSizes(MediaRecorder.class) : map.getOutputSizes(ImageFormat.JPEG)) : null;
            captureSize = largest(captureSizes, null, videoMode ? 1920 * 1080 : Integer.MAX_VALUE);
            if (captureSize == null) captureSize = new Size(Math.max(width, 1), Math.max(height, 1));
            previewSize = largest(map != null ? map.getOutputSizes(SurfaceTexture.class) : null, captureSize, 1920 * 1080);
            if (previewSize == null) previewSize = captureSize;

            boolean landscape = getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
            textureView.setAspectRatio(landscape ? previewSize.getWidth() : previewSize.getHeight(), landscape ? previewSize.getHeight() : previewSize.getWidth());
            configureTransform(width, height);

            manager.openCamera(cameraId, stateCallback, backgroundHandler);
        } catch (CameraAccessException | SecurityException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
            finish();
        }
    }

    /**
     * The largest size of at most maxArea pixels, of the same shape as like when like is given.
     */
    private static Size largest(Size[] sizes, Size like, int maxArea) {
        Size best = null;
        if (sizes == null) return null;
        for (Size size : sizes) {
            boolean sameShape = like == null || (long) size.getWidth() * like.getHeight() == (long) size.getHeight() * like.getWidth();
            if (sameShape && size.getWidth() * size.getHeight() <= maxArea
                    && (best == null || size.getWidth() * size.getHeight() > best.getWidth() * best.getHeight())) {
                best = size;
            }
        }
        return best;
    }

    /**
     * Turns the preview to match the display in landscape (the sensor image is landscape).
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        if (previewSize == null || viewWidth == 0 || viewHeight == 0) return;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max((float) viewHeight / previewSize.getHeight(), (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (rotation == Surface.ROTATION_180) {
            matrix.postRotate(180, centerX, centerY);
        }
        textureView.setTransform(matrix);
    }

    /** Clockwise turn that shows a sensor image upright on the current display. */
    private int imageRotation() {
        int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
        return (sensorOrientation - degrees + 360) % 360;
    }

    private void closeCamera() {
        if (session != null) {
            session.close();
            session = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        releaseRecorder();
    }

    /**
     * Starts the repeating preview; a photo session also carries the JPEG reader's surface, and a
     * recording session the recorder's.
     */
    private void startPreview() {
        SurfaceTexture texture = textureView.getSurfaceTexture();
        if (cameraDevice == null || texture == null) return;
        try {
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(texture);
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(recording ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(previewSurface);
            List<Surface> surfaces = new ArrayList<>(Arrays.asList(previewSurface));

            if (recording) {
                builder.addTarget(mediaRecorder.getSurface());
                surfaces.add(mediaRecorder.getSurface());
            } else if (!videoMode) {
                if (imageReader == null) {
                    imageReader = ImageReader.newInstance(captureSize.getWidth(), captureSize.getHeight(), ImageFormat.JPEG, 1);
                    imageReader.setOnImageAvailableListener(reader -> saveImage(reader), backgroundHandler);
                }
                surfaces.add(imageReader.getSurface());
            }

            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession captureSession) {
                    if (cameraDevice == null) return;
                    session = captureSession;
                    try {
                        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                        session.setRepeatingRequest(builder.build(), null, backgroundHandler);
                        if (recording) {
                            mediaRecorder.start();
                            runOnUiThread(() -> setCaptureButtonState("STOP", true));
                        }
                    } catch (CameraAccessException | IllegalStateException e) {
                        Logger.logError(TAG, "Unable to start preview: " + e.getMessage());
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession captureSession) {
                    Logger.logError(TAG, "Capture session configuration failed");
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
        }
    }

    private void takePicture() {
        if (cameraDevice == null || session == null) return;
        takePictureButton.setEnabled(false);
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
            session.capture(builder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            Logger.logError(TAG, "Unable to take picture: " + e.getMessage());
            takePictureButton.setEnabled(true);
        }
    }

    /**
     * Writes the JPEG bytes to the path (overwriting it) and shows them for review, turned upright
     * on screen only; the file is not rotated.
     */
    private void saveImage(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image == null) return;
        File file = new File(videoFilePath);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            stream.write(bytes);
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
            return;
        } finally {
            image.close();
        }
        runOnUiThread(() -> {
            previewImage.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
            previewImage.setRotation(imageRotation());
            setPreviewMode(false);
        });
    }

    private void setCaptureButtonState(String label, boolean recording) {
        captureButton.setBackground(ContextCompat.getDrawable(this, recording ? R.drawable.button_dialog_2 : R.drawable.button_login));
        captureButton.setText(label);
    }

    /**
     * The layout's android:onClick. The first click starts recording (45 s at most); the second
     * stops it and returns RESULT_OK.
     */
    public void onCaptureClick(View view) {
        if (recording) {
            captureButton.setEnabled(false);
            try {
                mediaRecorder.stop();
            } catch (RuntimeException r) {
                Logger.logWarning(TAG, "stop() called immediately after start()");
            }
            recording = false;
            closeCamera();
            setResult(RESULT_OK);
            finish();
        } else if (cameraDevice != null && prepareRecorder()) {
            if (session != null) {
                session.close();
                session = null;
            }
            recording = true;
            startPreview();
        }
    }

    private boolean prepareRecorder() {
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(videoFilePath);
        mediaRecorder.setVideoEncodingBitRate(10000000);
        mediaRecorder.setVideoFrameRate(30);
        mediaRecorder.setVideoSize(captureSize.getWidth(), captureSize.getHeight());
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setOrientationHint(imageRotation());
        mediaRecorder.setMaxDuration(45000);
        mediaRecorder.setOnInfoListener((mr, what, extra) -> {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                ToastHelper.showWarning("MAX VIDEO DURATION LIMIT REACHED");
                captureButton.callOnClick();
            }
        });
        try {
            mediaRecorder.prepare();
            return true;
        } catch (IllegalStateException | IOException e) {
            Logger.logError(TAG, "Exception preparing MediaRecorder: " + e.getMessage());
            releaseRecorder();
            return false;
        }
    }

    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        openCamera(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        configureTransform(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
}
