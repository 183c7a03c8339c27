/*
 * Switches the device torch on and off. On API 23 and above it sets torch mode on the first camera
 * id through CameraManager; on older devices it opens the legacy Camera, sets torch flash mode and
 * starts a preview. The torch flag and the legacy camera handle are static, so every instance
 * reads and changes the same state. toggleFlashlight checks for a flash and uses that flag to pick
 * on or off. Failures while switching are recorded to Crashlytics and logged rather than thrown.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import app.util.Logger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FlashlightController {

    private static final String TAG = "c";

    private final Context context;
    private CameraManager cameraManager;
    /**
     * Static, so turnOffFlashlight can stop and release the camera that turnOnFlashlight opened,
     * even when another instance does it.
     */
    private static Camera camera;
    /**
     * Set true only after setTorchMode or startPreview succeeds, and false after switching off; a
     * failed attempt leaves it unchanged.
     */
    private static boolean torchOn;

    public FlashlightController(Context context) {

        this.context = context;
    }

    private void turnOffFlashlight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                if (cameraManager != null) {
                    // Uses the first id the system lists, the same one turnOnFlashlight lights, so
                    // on and off act on the same camera.
                    String cameraId = cameraManager.getCameraIdList()[0];
                    cameraManager.setTorchMode(cameraId, false);
                    torchOn = false;
                }
            } catch (CameraAccessException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG + " turnFlashlightOff", e.getMessage());
            }
        } else {
            // Expects the camera opened by turnOnFlashlight; stopping the preview puts the torch
            // out, and release frees the device camera.
            camera.stopPreview();
            camera.release();
            torchOn = false;
        }
    }


    /**
     * Short forwarding aliases; restore always switches on and does not return to an earlier
     * state.
     */
    public boolean isOn() { return isTorchOn(); }
    public void toggle() { toggleFlashlight(); }
    public void turnOff() { turnOffIfOn(); }
    public void restore() { turnOnFlashlight(); }

    public boolean isTorchOn(){
        return torchOn;
    }

    public void toggleFlashlight() {

        boolean hasFlash = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        // Switches off only when the shared flag says on and a flash exists, switches on when a
        // flash exists, and otherwise only logs a warning.
        if(torchOn && hasFlash) {
            turnOffFlashlight();
        } else if(hasFlash) {
            turnOnFlashlight();
        } else {
            Logger.logWarning(TAG, "No flashlight available on this device");
        }
    }

    /**
     * Skips the camera call when the flag is already false, so the legacy path does not stop or
     * release a camera it never opened.
     */
    public void turnOffIfOn(){
        if(torchOn){
            turnOffFlashlight();
        }
    }

    public void turnOnFlashlight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                if (cameraManager != null) {
                    String cameraId = cameraManager.getCameraIdList()[0];
                    cameraManager.setTorchMode(cameraId, true);
                    torchOn = true;
                }
            } catch (CameraAccessException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG + " turnFlashlightOn", e.getMessage());
            }
        } else {
            try {
                camera = Camera.open();
                if (camera != null) {
                    Camera.Parameters p = camera.getParameters();

                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(p);
                    // On the legacy API the torch stays lit only while the preview runs.
                    camera.startPreview();

                    torchOn = true;
                }
            } catch (Exception e) {
                // Frees a camera that was opened but never lit, so the device camera is not held;
                // when the flag is already true the handle is kept.
                if (camera != null && !torchOn) {
                    camera.release();
                    camera = null;
                }
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG + " turnFlashlightOn BUILD >= M", e.getMessage());
            }
        }
    }

}
