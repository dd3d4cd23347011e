/*
 * Runs a chain of at most two consent dialogs as a page step. onStart shows the first dialog, and
 * each button or cancel leads to agree or refuse. Agreeing ends the step, while refusing either
 * shows the second dialog or ends the step.
 */
package lib.common.wear.steps;

import android.app.Activity;
import android.app.AlertDialog;

import com.torsazo.wear.common.steps.PageStep;
import com.torsazo.wear.info.PrivacyInfo;

/**
 * Asks the user to agree to data sync: the title and message first and, on a refusal, the second
 * title and message once more unless optional steps are skipped. Agreeing clears
 * "privacy"/"consent_required" and finishes Success; refusing finishes Skipped. A forced step
 * cannot be dismissed without an answer.
 */
public class SyncConfirmStep extends PageStep {
    private final Activity activity;
    private CharSequence title;
    private CharSequence message;
    private CharSequence secondTitle;
    private CharSequence secondMessage;
    /**
     * When true, setCancelable(false) blocks back presses and outside touches, so only the two
     * buttons can close a dialog.
     */
    private boolean forced;
    private boolean skipOptional;

    public SyncConfirmStep(Activity activity) {
        this.activity = activity;
    }

    public SyncConfirmStep setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public SyncConfirmStep setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public SyncConfirmStep setSecondTitle(CharSequence secondTitle) {
        this.secondTitle = secondTitle;
        return this;
    }

    public SyncConfirmStep setSecondMessage(CharSequence secondMessage) {
        this.secondMessage = secondMessage;
        return this;
    }

    public SyncConfirmStep setForced(boolean forced) {
        this.forced = forced;
        return this;
    }

    public SyncConfirmStep setSkipOptional(boolean skipOptional) {
        this.skipOptional = skipOptional;
        return this;
    }

    @Override
    protected void onStart() {
        // Only this call passes first as true; the second dialog passes false, which limits the
        // chain to two dialogs.
        ask(title, message, true);
    }

    private void ask(CharSequence title, CharSequence message, boolean first) {
        // Cancelling with back or an outside touch counts as a refusal, the same as the negative
        // button.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(!forced)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> agree())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> refuse(first))
                .setOnCancelListener(dialog -> refuse(first))
                .show();
    }

    private void agree() {
        // The flag is written before finish, so a step started by the finish listener already
        // reads consent as no longer required.
        PrivacyInfo.getInstance(activity).putBoolean("privacy", "consent_required", false);
        finish(PageStepResult.Success);
    }

    private void refuse(boolean first) {
        // The second dialog needs a second title, while a null second message only leaves it
        // without text. Example: on a first refusal with skipOptional false and a second title
        // set, the step asks again; refusing that dialog passes first as false, so the step
        // finishes Skipped.
        if (first && !skipOptional && secondTitle != null) {
            ask(secondTitle, secondMessage, false);
        } else {
            finish(PageStepResult.Skipped);
        }
    }

    @Override
    public String getName() {
        return "SyncConfirm";
    }
}
