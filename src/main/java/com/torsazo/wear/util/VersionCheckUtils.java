package com.torsazo.wear.util;

import android.content.Context;

import com.torsazo.wear.info.DeviceInfo;

public class VersionCheckUtils {
    /**
     * Whether the device hides the store version check ("device"/"version_check_disabled").
     */
    public static boolean isDisabled(Context context) {
        return DeviceInfo.getInstance(context).getBoolean("device", "version_check_disabled", false);
    }
}
