/*
 * Builds a readable list of the tracking features that are switched on, from the tracking
 * preferences and this app's string resources.
 */
package lib.common.wear.steps;

import android.content.Context;
import android.text.TextUtils;

import com.torsazo.wear.heartrate.aw.R;

import java.util.ArrayList;
import java.util.List;

import lib.shared.wear.settings.TrackingPrefs;

public class SyncSummary {
    /**
     * The monitors whose data are synced, those switched on, as a comma-separated list.
     */
    public static String describe(Context context) {
        TrackingPrefs prefs = TrackingPrefs.getInstance(context);
        List<String> monitors = new ArrayList<>();
        if (prefs.isBackgroundTrackingEnabled()) {
            monitors.add(context.getString(R.string.settings_background_tracking));
        }
        // Either warning switch adds the same single label, so with both on the label still
        // appears once.
        if (prefs.isRestHrmWarning() || prefs.isFitnessHrmWarning()) {
            monitors.add(context.getString(R.string.settings_hr_warning));
        }
        if (prefs.isAutoDetectEnabled()) {
            monitors.add(context.getString(R.string.settings_heart_health));
        }
        // With no feature switched on, the list is empty and the result is an empty string.
        return TextUtils.join(", ", monitors);
    }
}
