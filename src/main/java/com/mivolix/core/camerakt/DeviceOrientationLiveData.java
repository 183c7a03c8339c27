package com.mivolix.core.camerakt;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.view.OrientationEventListener;

import androidx.lifecycle.LiveData;

public final class DeviceOrientationLiveData extends LiveData<Integer> {
    public static final Companion Companion = new Companion();
    private final OrientationEventListener orientationListener;

    @Override
    protected void onActive() {
        super.onActive();
        this.orientationListener.enable();
    }

    @Override
    protected void onInactive() {
        super.onInactive();
        this.orientationListener.disable();
    }

    public DeviceOrientationLiveData(Context context, final CameraCharacteristics characteristics) {
        super();
        this.orientationListener = new OrientationEventListener(context.getApplicationContext()) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Map the orientation in degrees to a quarter-turn index
                int surfaceRotation = 0;
                // Degrees round to the nearest quarter turn: 46-135 gives 1, 136-225 gives 2,
                // 226-315 gives 3, and 0-45 or above 315 gives 0. ORIENTATION_UNKNOWN (-1) also
                // gives 0.
                if (orientation > 45) {
                    if (orientation <= 135) {
                        surfaceRotation = 1;
                    } else if (orientation <= 225) {
                        surfaceRotation = 2;
                    } else if (orientation <= 315) {
                        surfaceRotation = 3;
                    }
                }

                int rotation = Companion.computeImageRotation(characteristics, surfaceRotation);
                Integer current = DeviceOrientationLiveData.this.getValue();
                // Only the first rotation, or one that differs from the current value, is passed
                // to postValue.
                if (current == null || rotation != current) {
                    DeviceOrientationLiveData.this.postValue(rotation);
                }

            }
        };
    }

    public static final class Companion {
        private Companion() {
        }

        private int computeImageRotation(CameraCharacteristics characteristics, int surfaceRotation) {
            int relativeOrientation = 0;
            switch (surfaceRotation) {
                case 0:
                    relativeOrientation = 0;
                    break;
                case 1:
                    relativeOrientation = 90;
                    break;
                case 2:
                    relativeOrientation = 180;
                    break;
                case 3:
                    relativeOrientation = 270;
            }

            // Camera2 reports the sensor orientation as 0, 90, 180 or 270.
            Integer sensorValue = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            int sensorOrientation = sensorValue.intValue();

            // Front-facing lenses rotate in the opposite direction
            int sign = 1;
            Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (lensFacing == null || lensFacing != 0) {
                sign = -1;
            }

            // Adding 360 keeps the value non-negative before the modulo. With sensor 90 and
            // surface index 1 (90 degrees), sign -1 gives (90 + 90 + 360) % 360 = 180, and sign 1
            // gives 0.
            return (sensorOrientation - relativeOrientation * sign + 360) % 360;
        }
    }
}
