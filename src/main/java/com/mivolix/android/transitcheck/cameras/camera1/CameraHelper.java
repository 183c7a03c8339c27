package com.mivolix.android.transitcheck.cameras.camera1;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import androidx.core.content.ContextCompat;

import app.util.Logger;

import java.util.List;

/**
 * Legacy Camera helpers shared by the Camera1 picture and video screens.
 */
public class CameraHelper {
    private static final String TAG = "CameraHelper";

    /**
     * Opens the first back-facing camera (the first camera when none faces back). Returns null
     * without the CAMERA permission, without a camera, or when the camera is in use.
     */
    public static Camera openCamera(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Logger.logWarning(TAG, "Camera permission not granted");
            return null;
        }

        int num = Camera.getNumberOfCameras();
        if (num < 1) return null;

        int cameraId = 0;
        for (int idx = 0; idx < num; idx++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(idx, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = idx;
                break;
            }
        }

        try {
            return Camera.open(cameraId);
        } catch (RuntimeException e) {
            Logger.logError(TAG, "Unable to open camera: " + e.getMessage());
            return null;
        }
    }

    /**
     * Picks the size that both the recorder and the preview support (the preview sizes alone when
     * the camera lists no separate video sizes) whose aspect ratio is nearest the view's, the
     * larger one on a tie. A view not yet laid out (0 x 0) gets the largest size.
     */
    public static Camera.Size chooseCameraPreviewSize(List<Camera.Size> videoSizes, List<Camera.Size> previewSizes, int width, int height) {
        if (previewSizes == null || previewSizes.isEmpty()) return null;
        List<Camera.Size> candidates = (videoSizes == null || videoSizes.isEmpty()) ? previewSizes : videoSizes;

        double target = (width > 0 && height > 0) ? (double) Math.max(width, height) / Math.min(width, height) : 0;
        Camera.Size best = null;
        double bestDiff = Double.MAX_VALUE;

        for (Camera.Size size : candidates) {
            if (!previewSizes.contains(size)) continue;
            double diff = target == 0 ? 0 : Math.abs((double) Math.max(size.width, size.height) / Math.min(size.width, size.height) - target);
            if (best == null || diff < bestDiff - 0.001 || (Math.abs(diff - bestDiff) <= 0.001 && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }

        return best != null ? best : previewSizes.get(0);
    }
}
