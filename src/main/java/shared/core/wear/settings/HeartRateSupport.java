package shared.core.wear.settings;

import app.util.SensorUtils;
import lib.shared.base.core.util.AppInfo2;

public class HeartRateSupport {
    /**
     * Whether the watch has heart-rate hardware.
     */
    public static boolean isAvailable() {
        return SensorUtils.hasHeartRateFeature(AppInfo2.getContext());
    }
}
