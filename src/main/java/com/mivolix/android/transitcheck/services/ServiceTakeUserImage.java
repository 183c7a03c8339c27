package com.mivolix.android.transitcheck.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.IBinder;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.Logger;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The signer's photo from Lollipop on (SignaturePhotoUtils): takes one picture with the first
 * front-facing camera, without a window, and saves it as JPEG under the app's external files folder
 * in the folder INSP_ID as FILE_NAME, as CaptureImageTask does below Lollipop.
 */
public class ServiceTakeUserImage extends Service {

    private static final String logTag = ServiceTakeUserImage.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final String folderName = String.valueOf(intent.getLongExtra("INSP_ID", -1L));
        final String fileName = intent.getStringExtra("FILE_NAME");

        int camIndex = -1;
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, camInfo);
            if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                camIndex = i;
                break;
            }
        }
        if (camIndex < 0 || fileName == null) {
            Logger.logWarning(logTag, "No front-facing camera to capture image.");
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        Camera camera = null;
        try {
            camera = Camera.open(camIndex);
            // A service has no window, so the preview goes to an off-screen texture.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
            camera.takePicture(null, null, (data, cam) -> {
                savePicture(data, folderName, fileName);
                cam.release();
                stopSelf(startId);
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(logTag, "Could not capture image: " + e.getMessage());
            if (camera != null) camera.release();
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    private void savePicture(byte[] data, String folderName, String fileName) {
        File folderPath = new File(getExternalFilesDir(null), folderName);
        if (!folderPath.exists()) folderPath.mkdirs();
        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            FileOutputStream fo = new FileOutputStream(new File(folderPath, fileName));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fo);
            fo.close();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(logTag, "Could not store image: " + e.getMessage());
        }
    }
}
