package com.mivolix.core.camerakt;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.mivolix.android.safefleet.R;
import com.mivolix.core.ui.ToastHelper;

import app.util.Logger;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The Camera2 video recorder CameraKTActivity hosts: a preview of the back camera. The button
 * records into the activity's video path; the second press (or the 45 s limit) stops it and
 * returns RESULT_OK.
 */
public final class CameraFragment extends Fragment {
    private static final String TAG = "CameraFragment";

    private CameraManager cameraManager;
    private String cameraId;
    private CameraCharacteristics characteristics;
    private DeviceOrientationLiveData relativeOrientation;
    private SurfaceView viewFinder;
    private Button captureButton;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private MediaRecorder recorder;
    private boolean recording = false;
    // Camera callbacks come on the main thread
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.camerakt_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.viewFinder = view.findViewById(R.id.camerakt_view_finder);
        this.captureButton = view.findViewById(R.id.camerakt_capture_button);
        this.captureButton.setOnClickListener(v -> onCaptureClick());

        // The back camera, else the first one
        this.cameraManager = (CameraManager) requireContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : this.cameraManager.getCameraIdList()) {
                Integer facing = this.cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (this.cameraId == null || (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)) {
                    this.cameraId = id;
                    this.characteristics = this.cameraManager.getCameraCharacteristics(id);
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) break;
                }
            }
        } catch (CameraAccessException e) {
            Logger.logFatal(TAG, e.getMessage());
        }
        if (this.cameraId == null) {
            ToastHelper.showError("NO CAMERA FOUND");
            requireActivity().finish();
            return;
        }

        this.relativeOrientation = new DeviceOrientationLiveData(requireContext(), this.characteristics);
        this.relativeOrientation.observe(getViewLifecycleOwner(), orientation -> Logger.logDebug(TAG, "Orientation changed: " + orientation));

        this.viewFinder.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Size previewSize = CameraSizesKt.chooseOptimalSize(requireActivity().getWindowManager().getDefaultDisplay(), characteristics, SurfaceHolder.class, null);
                holder.setFixedSize(previewSize.getWidth(), previewSize.getHeight());
                viewFinder.post(() -> openCamera());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        closeCamera();
    }

    private void openCamera() {
        if (this.camera != null || !isAdded()) return;
        try {
            this.cameraManager.openCamera(this.cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    if (!isAdded()) {
                        device.close();
                        return;
                    }
                    camera = device;
                    startSession();
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    device.close();
                    camera = null;
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    Logger.logError(TAG, "Camera error " + error);
                    device.close();
                    camera = null;
                    if (getActivity() != null) getActivity().finish();
                }
            }, this.handler);
        } catch (CameraAccessException | SecurityException e) {
            Logger.logFatal(TAG, e.getMessage());
            ToastHelper.showError("CAMERA PERMISSION REQUIRED");
            requireActivity().finish();
        }
    }

    /**
     * The repeating preview; while recording, the session also feeds the recorder's surface and the
     * recorder starts once it is configured.
     */
    private void startSession() {
        Surface previewSurface = this.viewFinder.getHolder().getSurface();
        final List<Surface> targets = this.recording ? Arrays.asList(previewSurface, this.recorder.getSurface()) : Collections.singletonList(previewSurface);
        try {
            this.camera.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession captureSession) {
                    if (camera == null) return;
                    session = captureSession;
                    try {
                        CaptureRequest.Builder builder = camera.createCaptureRequest(recording ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
                        for (Surface target : targets) builder.addTarget(target);
                        session.setRepeatingRequest(builder.build(), null, handler);
                        if (recording) {
                            recorder.start();
                            setCaptureButtonState("STOP", true);
                            captureButton.setEnabled(true);
                        }
                    } catch (CameraAccessException | IllegalStateException e) {
                        Logger.logError(TAG, "Unable to start preview: " + e.getMessage());
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession captureSession) {
                    Logger.logError(TAG, "Capture session configuration failed");
                }
            }, this.handler);
        } catch (CameraAccessException e) {
            Logger.logFatal(TAG, e.getMessage());
        }
    }

    private void onCaptureClick() {
        if (this.recording) {
            this.captureButton.setEnabled(false);
            try {
                this.recorder.stop();
            } catch (RuntimeException r) {
                Logger.logWarning(TAG, "stop() called immediately after start()");
            }
            this.recording = false;
            closeCamera();
            requireActivity().setResult(Activity.RESULT_OK);
            requireActivity().finish();
        } else if (this.camera != null && prepareRecorder()) {
            this.captureButton.setEnabled(false);
            if (this.session != null) {
                this.session.close();
                this.session = null;
            }
            this.recording = true;
            startSession();
        }
    }

    private boolean prepareRecorder() {
        Size videoSize = CameraSizesKt.chooseOptimalSize(requireActivity().getWindowManager().getDefaultDisplay(), this.characteristics, MediaRecorder.class, null);
        this.recorder = new MediaRecorder();
        this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        this.recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        this.recorder.setOutputFile(((CameraKTActivity) requireActivity()).getVideoPath());
        this.recorder.setVideoEncodingBitRate(10000000);
        this.recorder.setVideoFrameRate(30);
        this.recorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
        this.recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        Integer orientation = this.relativeOrientation.getValue();
        if (orientation != null) this.recorder.setOrientationHint(orientation);
        this.recorder.setMaxDuration(45000);
        this.recorder.setOnInfoListener((mr, what, extra) -> {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                ToastHelper.showWarning("MAX VIDEO DURATION LIMIT REACHED");
                this.captureButton.callOnClick();
            }
        });
        try {
            this.recorder.prepare();
            return true;
        } catch (IllegalStateException | IOException e) {
            Logger.logError(TAG, "Exception preparing MediaRecorder: " + e.getMessage());
            releaseRecorder();
            return false;
        }
    }

    private void setCaptureButtonState(String label, boolean recording) {
        this.captureButton.setBackground(ContextCompat.getDrawable(requireContext(), recording ? R.drawable.button_dialog_2 : R.drawable.button_login));
        this.captureButton.setText(label);
    }

    private void closeCamera() {
        if (this.session != null) {
            this.session.close();
            this.session = null;
        }
        if (this.camera != null) {
            this.camera.close();
            this.camera = null;
        }
        releaseRecorder();
        if (this.recording) {
            this.recording = false;
            setCaptureButtonState("RECORD", false);
            this.captureButton.setEnabled(true);
        }
    }

    private void releaseRecorder() {
        if (this.recorder != null) {
            this.recorder.reset();
            this.recorder.release();
            this.recorder = null;
        }
    }
}
