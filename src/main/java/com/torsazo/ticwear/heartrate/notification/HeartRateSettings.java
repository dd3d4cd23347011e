/*
 * Static helpers that read two heart-rate settings: whether tracking is enabled, taken from
 * TrackingPrefs, and the warning choice, stored as a string.
 */
package com.torsazo.ticwear.heartrate.notification;

import android.content.Context;

import app.util.Prefs;
import lib.shared.wear.settings.TrackingPrefs;

import com.torsazo.wear.heartrate.aw.R;

public final class HeartRateSettings {

    public static boolean isHeartRateEnabled(Context context) {
        return TrackingPrefs.getInstance(context).isHrmEnabled();
    }

    /**
     * Parses the stored string and falls back to a resource default; a non-numeric value throws
     * NumberFormatException.
     */
    public static int getWarningList(Context context) {
        return Integer.parseInt(
            Prefs.open(context, "settings").get("hr_warning_list", context.getString(R.string.hr_warning_list_default)));
    }
}
