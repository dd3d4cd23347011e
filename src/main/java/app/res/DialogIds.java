/*
 * Holds the confirm dialog's view ids as constants copied from the generated R.id values, so other
 * code can reach those views through one class.
 */
package app.res;

import com.torsazo.wear.heartrate.aw.R;

/**
 * View ids of {@link DialogLayout#confirmDialog}.
 */
public final class DialogIds {
    public static final int buttonDivider = R.id.button_divider;
    public static final int positiveButtonContainer = R.id.positive_button_container;
    public static final int negativeButtonContainer = R.id.negative_button_container;
    public static final int positiveButtonText = R.id.positive_button_text;
    public static final int negativeButtonText = R.id.negative_button_text;
    public static final int neutralButtonText = R.id.neutral_button_text;

    /**
     * The private constructor keeps this constant holder from being instantiated.
     */
    private DialogIds() {
    }
}
