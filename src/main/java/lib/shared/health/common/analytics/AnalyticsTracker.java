package lib.shared.health.common.analytics;

import android.content.Context;

import lib.shared.base.core.util.Logger;

/**
 * Session and event tracking. No server is reachable, so each call is only logged.
 */
public final class AnalyticsTracker {

    private static final String TAG = "AnalyticsTracker";

    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void startSession() {
        Logger.i(TAG, "session start");
    }

    public void trackEvent(Context context, String event, String value) {
        Logger.i(TAG, "event %s=%s", event, value);
    }
}
