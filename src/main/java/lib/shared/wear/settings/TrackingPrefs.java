/*
 * Named boolean switches of the watch, all stored in the "app_ctrl" group of the settings provider
 * through ProviderSettings. Each switch has a getter and most have a setter; several getters are
 * plain aliases that read the same key. Unset keys read false, except all-day tracking, whose
 * default comes from TrackingDefaults for this device.
 */
package lib.shared.wear.settings;

import android.content.Context;

import com.torsazo.wear.info.ProviderSettings;

import lib.common.platform.prefs.TrackingDefaults;

/**
 * The watch's tracking switches ("app_ctrl" entries of the settings provider). Observers of
 * "app_ctrl"/"background_hrm" see every change of all-day tracking.
 */
public class TrackingPrefs extends ProviderSettings {
    private static final String APP_CTRL = "app_ctrl";

    private TrackingPrefs(Context context) {
        super(context);
    }

    public static TrackingPrefs getInstance(Context context) {
        // Creates a new object on each call; from and of do the same, so there is no shared
        // instance.
        return new TrackingPrefs(context);
    }

    public static TrackingPrefs from(Context context) {
        return getInstance(context);
    }

    public static TrackingPrefs of(Context context) {
        return getInstance(context);
    }

    /**
     * All-day (background) heart-rate tracking; when never set, the device default.
     */
    public boolean isBackgroundTrackingEnabled() {
        // context is not declared in this class; it is inherited from ProviderSettings.
        return getBoolean(APP_CTRL, "background_hrm", TrackingDefaults.isBackgroundTrackingDefault(context));
    }

    public boolean isBackgroundTracking() {
        return isBackgroundTrackingEnabled();
    }

    public boolean isHrmEnabled() {
        return isBackgroundTrackingEnabled();
    }

    public void setBackgroundTracking(boolean enabled) {
        putBoolean(APP_CTRL, "background_hrm", enabled);
    }

    /**
     * The all-day heart-health detection switch.
     */
    public boolean isAutoDetectEnabled() {
        // Reads the "heart_health" key that setHeartHealth writes. isAutoDetect,
        // isAutoStartEnabled and isTracking return this same value.
        return getBoolean(APP_CTRL, "heart_health", false);
    }

    public boolean isAutoDetect() {
        return isAutoDetectEnabled();
    }

    public boolean isAutoStartEnabled() {
        return isAutoDetectEnabled();
    }

    public boolean isTracking() {
        return isAutoDetectEnabled();
    }

    public void setHeartHealth(boolean enabled) {
        putBoolean(APP_CTRL, "heart_health", enabled);
    }

    /**
     * Whether this watch offers heart-health detection (the lab feature).
     */
    public boolean isHeartHealthEnabled() {
        // Uses a different key from the switch above. setHeartHealth does not change it; within
        // this class it is written only through putBoolean("heart_health_feature", ...).
        return getBoolean(APP_CTRL, "heart_health_feature", false);
    }

    public boolean isLabFeatureEnabled() {
        return isHeartHealthEnabled();
    }

    public boolean isEnabled() {
        return isHeartHealthEnabled();
    }

    public boolean isMonitorEnabled() {
        // Uses its own key, separate from the tracking switches above.
        return getBoolean(APP_CTRL, "monitor", false);
    }

    public void setMonitorEnabled(boolean enabled) {
        putBoolean(APP_CTRL, "monitor", enabled);
    }

    public boolean isRestHrmWarning() {
        return getBoolean(APP_CTRL, "rest_hrm_warning", false);
    }

    public void setRestHrmWarning(boolean enabled) {
        putBoolean(APP_CTRL, "rest_hrm_warning", enabled);
    }

    public boolean isFitnessHrmWarning() {
        return getBoolean(APP_CTRL, "fitness_hrm_warning", false);
    }

    public void setFitnessHrmWarning(boolean enabled) {
        putBoolean(APP_CTRL, "fitness_hrm_warning", enabled);
    }

    /**
     * All-day stress (pressure) measurement.
     */
    public boolean isPressureEnabled() {
        return getBoolean(APP_CTRL, "pressure", false);
    }

    public void setPressureEnabled(boolean enabled) {
        putBoolean(APP_CTRL, "pressure", enabled);
    }

    /**
     * Writes any key in the "app_ctrl" group, including keys with no named setter here.
     */
    public void putBoolean(String key, boolean value) {
        putBoolean(APP_CTRL, key, value);
    }
}
