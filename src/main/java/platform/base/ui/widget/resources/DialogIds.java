/*
 * Re-exports the generated view ids of the choose and confirm dialogs as public int constants
 * under one holder class.
 */
package platform.base.ui.widget.resources;

import com.torsazo.wear.heartrate.aw.R;

/**
 * View ids shared by the choose and confirm dialog layouts.
 */
public final class DialogIds {
    public static final int title = R.id.title;
    public static final int message = R.id.message;
    public static final int positiveButton = R.id.positive_button;
    public static final int negativeButton = R.id.negative_button;
    public static final int scrollView = R.id.scroll_view;
    public static final int panel = R.id.panel;
    public static final int checkBox = R.id.check_box;

    /**
     * Private, so the class only holds constants and is never instantiated.
     */
    private DialogIds() {
    }
}
