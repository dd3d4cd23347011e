package lib.common.health.ui.res;

import com.torsazo.wear.heartrate.aw.R;

/**
 * Theme of the number picker dialog.
 */
public final class StyleIds {
    public static final int dialog_theme = R.style.HealthDialog;

    private StyleIds() {
    }
}
