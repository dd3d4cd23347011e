package lib.shared.wear.device.config;

/**
 * Feature switches of this build. Every feature is on.
 */
public final class FeatureFlags {

    private FeatureFlags() {
    }

    public static boolean isEnabled(String name) {
        return true;
    }

    public static boolean isAnalyticsEnabled() {
        return isEnabled("analytics");
    }

    public static boolean isHealthSwitchEnabled() {
        return isEnabled("health_switch");
    }
}
