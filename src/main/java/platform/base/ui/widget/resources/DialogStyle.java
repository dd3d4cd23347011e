package platform.base.ui.widget.resources;

import com.torsazo.wear.heartrate.aw.R;

/**
 * Theme of the preference dialogs.
 */
public final class DialogStyle {
    public static final int dialog = R.style.HealthDialog;

    private DialogStyle() {
    }
}
