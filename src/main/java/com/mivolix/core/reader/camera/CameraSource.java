package com.mivolix.core.reader.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Opens the device camera facing the requested way, shows its preview on the given surface and
 * hands each preview frame (NV21) to the detector on a thread of its own. The size, frame rate,
 * focus and flash asked for are taken where the camera supports them.
 */
public class CameraSource {
    private static final String LOG_TAG = CameraSource.class.getSimpleName();

    private final Context context;
    private final Detector<?> detector;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int requestedPreviewWidth = 1024;
    private int requestedPreviewHeight = 768;
    private float requestedFps = 30.0f;
    private String focusMode;
    private String flashMode;

    private final Object cameraLock = new Object();
    private Camera camera;
    private Camera.Size previewSize;
    private FrameProcessor frameProcessor;
    private Thread processingThread;

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        synchronized (this.cameraLock) {
            if (this.camera != null) {
                return this;
            }

            this.camera = createCamera();
            this.frameProcessor = new FrameProcessor(this.camera);
            this.processingThread = new Thread(this.frameProcessor, "CameraSource frames");
            this.processingThread.start();
            this.camera.setPreviewDisplay(holder);
            this.camera.startPreview();
        }
        return this;
    }

    public void stop() {
        synchronized (this.cameraLock) {
            if (this.frameProcessor != null) {
                this.frameProcessor.setActive(false);
            }
            if (this.processingThread != null) {
                try {
                    this.processingThread.join();
                } catch (InterruptedException e) {
                    Log.d(LOG_TAG, "Frame processing thread interrupted on stop.");
                }
                this.processingThread = null;
            }
            if (this.camera != null) {
                this.camera.stopPreview();
                this.camera.setPreviewCallbackWithBuffer(null);
                this.camera.release();
                this.camera = null;
            }
        }
    }

    public void release() {
        synchronized (this.cameraLock) {
            stop();
            this.detector.release();
        }
    }

    private Camera createCamera() throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = -1;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == this.facing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1) {
            throw new IOException("Could not find requested camera.");
        }

        Camera camera;
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new IOException("Could not open camera " + cameraId, e);
        }
        Camera.Parameters parameters = camera.getParameters();

        // The supported size closest to the one asked for
        Camera.Size closest = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (closest == null || distance(size) < distance(closest)) {
                closest = size;
            }
        }
        this.previewSize = closest;
        parameters.setPreviewSize(this.previewSize.width, this.previewSize.height);

        int[] fpsRange = null;
        int fps = (int) (this.requestedFps * 1000.0f);
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        if (ranges != null) {
            for (int[] range : ranges) {
                if (fpsRange == null || Math.abs(fps - range[0]) + Math.abs(fps - range[1]) < Math.abs(fps - fpsRange[0]) + Math.abs(fps - fpsRange[1])) {
                    fpsRange = range;
                }
            }
        }
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);

        List<String> focusModes = parameters.getSupportedFocusModes();
        if (this.focusMode != null && focusModes != null && focusModes.contains(this.focusMode)) {
            parameters.setFocusMode(this.focusMode);
        } else if (this.focusMode != null) {
            Log.i(LOG_TAG, "Camera focus mode " + this.focusMode + " is not supported on this device.");
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (this.flashMode != null && flashModes != null && flashModes.contains(this.flashMode)) {
            parameters.setFlashMode(this.flashMode);
        } else if (this.flashMode != null) {
            Log.i(LOG_TAG, "Camera flash mode " + this.flashMode + " is not supported on this device.");
        }
        camera.setParameters(parameters);

        // Turn the preview upright on the current display
        int degrees = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
        camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + degrees) % 360) % 360 : (info.orientation - degrees + 360) % 360);

        camera.setPreviewCallbackWithBuffer((data, cam) -> this.frameProcessor.setNextFrame(data, cam));
        int bufferSize = this.previewSize.width * this.previewSize.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
        for (int i = 0; i < 4; i++) {
            camera.addCallbackBuffer(new byte[bufferSize]);
        }
        return camera;
    }

    private int distance(Camera.Size size) {
        return Math.abs(size.width - this.requestedPreviewWidth) + Math.abs(size.height - this.requestedPreviewHeight);
    }

    /**
     * Runs the detector on the latest preview frame; a frame that arrives while one is being
     * detected replaces the waiting one, whose buffer goes back to the camera.
     */
    private class FrameProcessor implements Runnable {
        private final Object lock = new Object();
        private final Camera camera;
        private boolean active = true;
        private byte[] pendingFrame;

        FrameProcessor(Camera camera) {
            this.camera = camera;
        }

        void setActive(boolean active) {
            synchronized (this.lock) {
                this.active = active;
                this.lock.notifyAll();
            }
        }

        void setNextFrame(byte[] data, Camera camera) {
            synchronized (this.lock) {
                if (this.pendingFrame != null) {
                    camera.addCallbackBuffer(this.pendingFrame);
                }
                this.pendingFrame = data;
                this.lock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                synchronized (this.lock) {
                    while (this.active && this.pendingFrame == null) {
                        try {
                            this.lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (!this.active) {
                        return;
                    }
                    data = this.pendingFrame;
                    this.pendingFrame = null;
                }

                try {
                    Frame frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), previewSize.width, previewSize.height, ImageFormat.NV21)
                            .build();
                    detector.receiveFrame(frame);
                } catch (RuntimeException e) {
                    Log.e(LOG_TAG, "Exception thrown from receiver.", e);
                } finally {
                    this.camera.addCallbackBuffer(data);
                }
            }
        }
    }

    public static class CameraSourceBuilder {
        private final CameraSource cameraSource;

        public CameraSourceBuilder(Context context, Detector<?> detector) {
            this.cameraSource = new CameraSource(context, detector);
        }

        public CameraSourceBuilder setFacing(int facing) {
            this.cameraSource.facing = facing;
            return this;
        }

        public CameraSourceBuilder setRequestedPreviewSize(int width, int height) {
            this.cameraSource.requestedPreviewWidth = width;
            this.cameraSource.requestedPreviewHeight = height;
            return this;
        }

        public CameraSourceBuilder setRequestedFps(float fps) {
            this.cameraSource.requestedFps = fps;
            return this;
        }

        /** A null mode leaves the camera's focus mode as it is. */
        public CameraSourceBuilder setFocusMode(String mode) {
            this.cameraSource.focusMode = mode;
            return this;
        }

        /** A null mode leaves the camera's flash mode as it is. */
        public CameraSourceBuilder setFlashMode(String mode) {
            this.cameraSource.flashMode = mode;
            return this;
        }

        public CameraSource build() {
            return this.cameraSource;
        }
    }
}
