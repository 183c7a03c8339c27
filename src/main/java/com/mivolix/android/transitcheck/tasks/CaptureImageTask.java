package com.mivolix.android.transitcheck.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.SurfaceHolder;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.AppReve;

import app.util.Logger;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Takes one picture with the first front-facing camera and saves it as JPEG under the app's
 * external files folder, in folderName or "tester", as fileName.
 */
public class CaptureImageTask extends AsyncTask<Void, Void, Void> {

    private static final String logTag = CaptureImageTask.class.getSimpleName();
    private final SurfaceHolder surfaceHolder;
    private final String folderName, fileName;

    public CaptureImageTask(SurfaceHolder holder, String folderName, String fileName) {
        this.surfaceHolder = holder;
        this.folderName = folderName;
        this.fileName = fileName;
    }

    /**
     * Runs when the camera delivers the picture and releases the camera here, whether or not the
     * file was written, because capture finishes after doInBackground returns.
     */
    private final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Context appContext = AppReve.getInstance2().getApplicationContext();

            // The delivered data is decoded to a bitmap and re-encoded as JPEG at quality 100.
            Bitmap mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            File filesDir = appContext.getExternalFilesDir(null);
            File folderPath;

            if (folderName != null) folderPath = new File(filesDir, folderName);
            else folderPath = new File(filesDir, "tester");

            File cameraCaptureFile = new File(folderPath, fileName);
            // A folder that cannot be created shows up as an exception from the file calls below.
            if (!folderPath.exists()) folderPath.mkdirs();

            try {
                cameraCaptureFile.createNewFile();
                FileOutputStream fo = new FileOutputStream(cameraCaptureFile);
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fo);
                fo.close();

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(logTag + "AsyncCaptureImage camera.PictureCallback", "Could not store image: " + e.getMessage());
            }

            camera.release();
        }
    };

    @Override
    protected Void doInBackground(Void... params) {

        int camIndex = -1;
        Camera.CameraInfo camInfo = new Camera.CameraInfo();

        // Stops at the first front-facing camera. If there is none, only a warning is logged and
        // no picture is taken.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, camInfo);
            if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                camIndex = i;
                break;
            }
        }

        if (camIndex >= 0) {
            try {
                Camera camera = Camera.open(camIndex);
                // Preview must be set up and running before takePicture is called.
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
                camera.takePicture(null, null, pictureCallback);

            } catch (Exception e) {
                Logger.logFatal(logTag + "AsyncCaptureImage doInBackground", "Could not capture image: " + e.getMessage());
            }
        } else Logger.logWarning(logTag + "AsyncCaptureImage doInBackground2", "No front-facing camera to capture image.");

        return null;
    }

}
