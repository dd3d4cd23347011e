/*
 * Holds the string resource ids for the first-run pages and the version check as int constants.
 * Each value is an id, not text, so callers resolve it with getString or pass it to an API that
 * takes a resource id.
 */
package lib.common.health.ui.res;

import com.torsazo.wear.heartrate.aw.R;

/**
 * Strings of the first-run steps and the version check.
 */
public final class StringIds {
    public static final int result_success = R.string.result_success;
    public static final int result_failed = R.string.result_failed;
    public static final int sync_title = R.string.sync_title;
    public static final int sync_message = R.string.sync_message;
    public static final int sync_second_title = R.string.sync_second_title;
    public static final int sync_failed = R.string.sync_failed;
    public static final int update_title = R.string.update_title;
    public static final int update_health_message = R.string.update_health_message;
    public static final int upgrade_app_message = R.string.upgrade_app_message;

    /**
     * Private, so this holder of constants is never instantiated.
     */
    private StringIds() {
    }
}
