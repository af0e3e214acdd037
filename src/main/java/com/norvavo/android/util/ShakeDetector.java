package com.norvavo.android.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.norvavo.android.config.Configuration;
import com.norvavo.android.log.LibLog;

import com.google.inject.Inject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the accelerometer while enabled and tells its listeners when the device is shaken. The
 * injector hands out one instance, so enabling and disabling act for every user. While locked it
 * cannot be enabled, which keeps it off for as long as a report form is open.
 */
public class ShakeDetector implements SensorEventListener {
    private static final String TAG = ShakeDetector.class.getSimpleName();

    /**
     * Acceleration, in multiples of gravity, that counts as a shake.
     */
    static final float SHAKE_THRESHOLD_GRAVITY = 2.5f;
    /**
     * Readings this soon after a shake belong to the same shake.
     */
    static final long SHAKE_INTERVAL_MS = 1000;

    public interface OnDeviceShakenListener {
        void onDeviceShaken();
    }

    private final SensorManager sensorManager;
    private final Configuration configuration;
    private final List<OnDeviceShakenListener> listeners = new CopyOnWriteArrayList<OnDeviceShakenListener>();

    private boolean enabled = false;
    private boolean locked = false;
    private long lastShakeTime = 0;

    @Inject
    public ShakeDetector(Context context, Configuration configuration) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.configuration = configuration;
    }

    public void addOnDeviceShakenListener(OnDeviceShakenListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Starts watching, unless locked, already watching, or reporting on shake is turned off in the
     * configuration.
     */
    public synchronized void enable() {
        if (locked || enabled || !configuration.reportOnShakeEnabled) {
            return;
        }
        Sensor accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null) {
            LibLog.w(TAG, "No accelerometer; shaking cannot start a report");
            return;
        }
        enabled = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    public synchronized void disable() {
        if (enabled) {
            sensorManager.unregisterListener(this);
            enabled = false;
        }
    }

    /**
     * Keeps enable() from starting the detector until unlock().
     */
    public synchronized void lock() {
        locked = true;
    }

    public synchronized void unlock() {
        locked = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        // About 1 at rest, whatever the orientation.
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
        if (gForce < SHAKE_THRESHOLD_GRAVITY) {
            return;
        }
        long now = java.lang.System.currentTimeMillis();
        synchronized (this) {
            if (!enabled || now - lastShakeTime < SHAKE_INTERVAL_MS) {
                return;
            }
            lastShakeTime = now;
        }
        LibLog.d(TAG, "Device shaken");
        for (OnDeviceShakenListener listener : listeners) {
            listener.onDeviceShaken();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // accuracy changes do not matter for telling a shake
    }
}
