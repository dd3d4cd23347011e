/*
 * Holds the view ids used in the number picker layout; they are plain R.id values, so look them up
 * on that layout's inflated view.
 */
package lib.common.health.ui.res;

import com.torsazo.wear.heartrate.aw.R;

/**
 * View ids of {@link DialogLayout#number_picker}.
 */
public final class DialogIds {
    public static final int title = R.id.title;
    public static final int picker = R.id.picker;
    public static final int confirm = R.id.confirm;
    public static final int message = R.id.message;

    private DialogIds() {
    }
}
