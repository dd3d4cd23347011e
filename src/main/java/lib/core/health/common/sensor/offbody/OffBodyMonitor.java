/*
 * Watches the off-body sensor and calls onOffBodyChanged on the main thread only when the on/off
 * state differs from the last one reported. start registers the listener, or posts one on-wrist
 * report when there is no sensor. stop unregisters it and drops pending posts. report passes every
 * value through the started flag and the cached state.
 */
package lib.core.health.common.sensor.offbody;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import app.util.SensorUtils;

/**
 * Reports on the main thread whether the watch is off the wrist, from the off-body sensor
 * {@link SensorUtils#getOffBodySensor} finds (value 0 = off body). The sensor reports its
 * current state when started; without a sensor the watch counts as on the wrist.
 */
public abstract class OffBodyMonitor implements SensorFlow<Boolean>, SensorEventListener {

    private final SensorManager sensorManager;
    private final Sensor sensor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The last reported state. It is null until the first report and again after reset, so the
     * next value always gets through.
     */
    private Boolean offBody;
    private boolean started;

    public OffBodyMonitor(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = SensorUtils.getOffBodySensor(context);
    }

    protected abstract void onOffBodyChanged(boolean offBody);

    @Override
    public void reset() {
        offBody = null;
    }

    @Override
    public void start() {
        if (started) {
            return;
        }
        started = true;
        if (sensor == null) {
            // Posted rather than called directly, so the subclass hears the result on the main
            // thread after start returns, the same way a sensor event arrives.
            mainHandler.post(() -> report(false));
        } else {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL, mainHandler);
        }
    }

    @Override
    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        // Drops a no-sensor report that is still pending; report also checks started, which stops
        // anything already running.
        mainHandler.removeCallbacksAndMessages(null);
        if (sensor != null) {
            sensorManager.unregisterListener(this, sensor);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A reading of 0 means off the body. Any other value, e.g. 1, reports the watch as on the
        // wrist.
        report(event.values[0] == 0f);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void report(boolean offBody) {
        // Example: after true has been reported, a second 0 reading is dropped, while a 1 reading
        // goes through as false.
        if (!started || (this.offBody != null && this.offBody == offBody)) {
            return;
        }
        this.offBody = offBody;
        onOffBodyChanged(offBody);
    }
}
