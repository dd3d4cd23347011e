package lib.common.wear.app.util;

import android.content.Context;

import app.util.SensorUtils;

public class DeviceUtils {
    /**
     * Whether off-body detection is available; it rests on the off-body sensor, as in
     * MonitorViewModel.
     */
    public static boolean isSupported(Context context) {
        return SensorUtils.hasOffBodySensor(context);
    }
}
