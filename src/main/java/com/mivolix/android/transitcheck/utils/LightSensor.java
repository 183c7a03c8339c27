/*
 * Passes the light sensor's first value, the lux level, to a LightListener while the observed
 * lifecycle is resumed, registering on ON_RESUME and unregistering on ON_PAUSE. Separately,
 * restartWarmUp clears a ready flag and sets it again after a five-second sleep on a new thread.
 * Callers can therefore ignore readings until isReady returns true. Readings are delivered whether
 * or not the sensor is ready.
 */
package com.mivolix.android.transitcheck.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import app.util.Logger;

/*
    Returns lux levels of light detected by built-in sensor via LightListener
    To use implement LightListener interface in your activity class and include:

    private LightSensor lightsensor;
    helper = new LightSensor((Activity)getBaseContext(), this);
    onLightLevel() contains light level float value.

 */
public class LightSensor implements SensorEventListener, LifecycleObserver {
    public interface LightListener {
        void onLightLevel(float lux);
    }

    private final String TAG = LightSensor.class.getSimpleName();

    private final SensorManager senSensorManager;
    private final Sensor light;

    /**
     * Starts false and becomes true only after a warm-up begun by restartWarmUp has run.
     */
    private boolean ready = false;

    private final LightListener listener;

    public LightSensor(Activity activity, LightListener callbackListener) {
        senSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on a device without a light sensor.
        light = senSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        listener = callbackListener;
    }

    private void warmUp() {
        try {
            Thread.sleep(5000);
        } catch (Exception e) {
            Logger.logWarning(TAG, e.getMessage());
        } finally {
            // Set in finally, so an interrupted sleep still ends the warm-up.
            ready = true;
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void restartWarmUp() {
        ready = false;
        new Thread(this::warmUp).start();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    protected void onPause() {
        senSensorManager.unregisterListener(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    protected void onResume() {
        senSensorManager.registerListener(this, light, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event != null && event.values != null && event.values.length > 0) {
            listener.onLightLevel(event.values[0]);
        }
    }
}
