package platform.base.ui.widget.resources;

import com.torsazo.wear.heartrate.aw.R;

/**
 * Layouts of the preference choose and confirm dialogs.
 */
public final class DialogLayout {
    public static final int chooseDialog = R.layout.choose_dialog;
    public static final int confirmDialog = R.layout.confirm_dialog;

    private DialogLayout() {
    }
}
