package lib.common.platform.prefs;

import shared.core.wear.settings.HeartRateSupport;

public class PressureSupport {
    /**
     * Despite the name, whether the watch has heart-rate hardware (it gates the heart-rate
     * warnings).
     */
    public static boolean isSupported() {
        return HeartRateSupport.isAvailable();
    }
}
