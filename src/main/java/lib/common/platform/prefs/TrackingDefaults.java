package lib.common.platform.prefs;

import android.content.Context;

import com.torsazo.wear.util.DeviceModeUtils;

public class TrackingDefaults {
    /**
     * All-day tracking when the switch was never set.
     */
    public static boolean isBackgroundTrackingDefault(Context context) {
        return DeviceModeUtils.shouldEnableBackgroundTracking(context);
    }
}
