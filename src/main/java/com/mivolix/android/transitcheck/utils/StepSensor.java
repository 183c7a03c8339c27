/*
 * Counts steps from the step detector sensor and reports the running total to a StepListener. It
 * listens only between ON_RESUME and ON_PAUSE of the observed lifecycle. The count lives in this
 * object, so it survives pause and resume and starts at zero for each new StepSensor.
 */
package com.mivolix.android.transitcheck.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

/*
    Returns step count via StepListener
    onStep() contains total number of steps since step counter was activated.

 */
public class StepSensor implements SensorEventListener, LifecycleObserver {
    public interface StepListener {
        void onStep(int step);
    }


    private SensorManager senSensorManager;
    private Sensor stepSensor;

    private int stepCount = 0;

    private StepListener listener;

    public StepSensor(Context context, StepListener listener) {
        this.listener = listener;
        senSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        stepSensor = senSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {} // Unused

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    protected void onPause() {
        senSensorManager.unregisterListener(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    protected void onResume() {
        senSensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event != null && event.values != null && event.values.length > 0) {
            // The step detector reports 1.0 per step. Any other value is ignored, and each
            // matching event adds one, so the third step sends onStep(3).
            if(event.values[0] == 1.0) {
                listener.onStep(++stepCount);
            }
        }
    }
}
