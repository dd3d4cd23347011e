package lib.common.health.ui.res;

import com.torsazo.wear.heartrate.aw.R;

/**
 * Layout of the number picker dialog.
 */
public final class DialogLayout {
    public static final int number_picker = R.layout.number_picker;

    private DialogLayout() {
    }
}
