package com.torsazo.wear.util;

import android.app.Activity;
import android.content.Context;

import com.torsazo.wear.info.DeviceInfo;

/**
 * Device modes, read from the "device" entries of the settings provider.
 */
public class DeviceModeUtils {
    /**
     * Store demo mode ("device"/"retail_mode").
     */
    public static boolean isRetailMode(Context context) {
        return DeviceInfo.getInstance(context).getBoolean("device", "retail_mode", false);
    }

    /**
     * Whether all-day tracking is on by default and goes on with the sensor permission: not in
     * retail mode.
     */
    public static boolean shouldEnableBackgroundTracking(Context context) {
        return !isRetailMode(context);
    }

    /**
     * A watch that holds the body-sensor permission without asking ("device"/"wear_mode").
     */
    public static boolean isWearMode(Context context) {
        return DeviceInfo.getInstance(context).getBoolean("device", "wear_mode", false);
    }

    /**
     * The first-run steps are skipped once setup has been completed.
     */
    public static boolean shouldSkipSetup(Activity activity) {
        return DeviceSetup.isCompleted(activity);
    }
}
