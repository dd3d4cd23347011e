package app.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.SparseArray;

/**
 * Utils to help check device sensors.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SensorUtils {
    // Device-specific sensor type.
    private static final int TYPE_OFF_BODY = 33171030;

    /**
     * Process-wide cache keyed only by sensor type and never cleared. The preferWakeup flag is not
     * part of the key, so whichever check runs first for a type decides later answers. Heart rate
     * and off-body store their own checks under their type keys too.
     */
    @SuppressLint("UseSparseArrays")
    private static final SparseArray<Boolean> sensorCache = new SparseArray<>();

    private static Boolean hasSensor(Context context, int type) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(android.content.Context.SENSOR_SERVICE);
        return sensorManager != null && sensorManager.getDefaultSensor(type) != null;
    }

    private static Boolean hasWakeupSensor(Context context, int type) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(android.content.Context.SENSOR_SERVICE);
        return sensorManager != null && sensorManager.getDefaultSensor(type, true) != null;
    }

    public static Sensor getOffBodySensor(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(android.content.Context.SENSOR_SERVICE);
        // Without a SensorManager, no off-body sensor is reported.
        if (sensorManager == null) {
            return null;
        }
        Sensor sensor;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sensor = getSensor(sensorManager, Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT);
            if (sensor != null) {
                return sensor;
            }
        }
        // Fall back to the device-specific sensor type.
        return getSensor(sensorManager, TYPE_OFF_BODY);
    }

    public static Sensor getSensor(SensorManager sensorManager, int type) {
        // Always tries the wake-up variant first.
        return getSensorPreferWakeup(sensorManager, type, true);
    }

    public static Sensor getSensorPreferWakeup(SensorManager sensorManager, int type, boolean preferWakeup) {
        Sensor sensor = sensorManager.getDefaultSensor(type, preferWakeup);
        // If the requested variant is missing, falls back to the default sensor of that type
        // regardless of wake-up.
        return sensor == null ? sensorManager.getDefaultSensor(type) : sensor;
    }

    public static boolean isSensorAvailable(Context context, int type) {
        // Uses the non-wake-up check, cached per type.
        return SensorUtils.isSensorAvailableCached(context, type, false);
    }

    public static boolean isSensorAvailableCached(Context context, int type, boolean preferWakeup) {
        Boolean hasSensor = sensorCache.get(type);
        if (hasSensor == null) {
            hasSensor = preferWakeup ? hasWakeupSensor(context, type) : hasSensor(context, type);
            sensorCache.put(type, hasSensor);
        }
        return hasSensor;
    }

    public static boolean hasDeviceSensor(Context context) {
        // Device-specific sensor type.
        return SensorUtils.isSensorAvailable(context, 69647);
    }

    public static boolean hasHeartRateFeature(Context context) {
        Boolean hasHeartBeat = sensorCache.get(Sensor.TYPE_HEART_RATE);
        if (hasHeartBeat == null) {
            // Decided by the declared system feature, not by querying SensorManager.
            hasHeartBeat = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE);
            sensorCache.put(Sensor.TYPE_HEART_RATE, hasHeartBeat);
        }

        return hasHeartBeat;
    }

    public static boolean hasOffBodySensor(Context context) {
        Boolean hasOffBodySensor = sensorCache.get(SensorUtils.TYPE_OFF_BODY);
        if (hasOffBodySensor == null) {
            // Cached under TYPE_OFF_BODY, so isSensorAvailableCached with that type returns this
            // result as well.
            hasOffBodySensor = getOffBodySensor(context) != null;
            sensorCache.put(SensorUtils.TYPE_OFF_BODY, hasOffBodySensor);
        }
        return hasOffBodySensor;

    }
}
