/*
 * Exposes the generated dialog layout id as a constant outside R.
 */
package app.res;

import com.torsazo.wear.heartrate.aw.R;

/**
 * Layout of app.dialog.ConfirmDialog.
 */
public final class DialogLayout {
    public static final int confirmDialog = R.layout.app_confirm_dialog;

    private DialogLayout() {
    }
}
