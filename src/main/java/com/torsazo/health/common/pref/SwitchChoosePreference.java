package com.torsazo.health.common.pref;

import android.app.Activity;
import android.content.Context;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

/**
 * A preference for Switch option. Mainly used to provide 2 stage prompt when toggling a switch.
 */
public class SwitchChoosePreference extends SwitchPreference {

    protected String promptText;
    protected String confirmText;

    protected boolean confirmWhenOff = false;
    /**
     * By default only a change made while checked, that is turning off, asks first.
     */
    protected boolean confirmWhenOn = true;

    public SwitchChoosePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view is unused. Calls the plain SwitchPreference toggle so a confirmed change does not
     * re-enter the overridden onClick and prompt again.
     */
    private void performDefaultClick(View view) {
        super.onClick();
    }

    private void showPromptDialog() {
        ChooseDialog dialog = new ChooseDialog();
        dialog.setTitle(confirmText);
        dialog.setCallback(new ChoosePreferenceCallback(this));
        // An empty negative listener is still needed, because the dialog hides its cancel button
        // when none is set.
        dialog.setNegativeListener(v -> {
        });
        // Assumes the preference's context is an Activity; any other context fails the cast.
        dialog.show(((Activity) getContext()).getFragmentManager());
    }

    /**
     * Only prompt the dialog to notify user about the current action.
     */
    public void setPrompt(String prompt) {
        promptText = prompt;
        // Clearing confirmText makes the flow a single dialog.
        confirmText = null;
    }


    public void setPromptAndConfirm(String prompt, String confirm) {
        promptText = prompt;
        confirmText = confirm;
    }

    /**
     * Changing the preference while it is 'on' needs confirmation.
     */
    public void setConfirmWhenOn(boolean confirm) {
        confirmWhenOn = confirm;
    }

    /**
     * Changing the preference while it is 'off' needs confirmation.
     */
    public void setConfirmWhenOff(boolean confirm) {
        confirmWhenOff = confirm;
    }

    /**
     * Returns {@code true} if the user needs to confirm the change.
     *
     * @return {@code true} if the user needs to confirm the change.
     */
    protected boolean needsConfirm() {
        // Reads the state before the toggle, so confirmWhenOn governs on-to-off changes.
        return (isChecked() && confirmWhenOn) || (!isChecked() && confirmWhenOff);
    }

    protected void showChooseDialog() {
        ChooseDialog dialog = new ChooseDialog();
        dialog.setTitle(promptText);
        dialog.setCallback(new ChooseDialog.ChooseDialogListener() {
            @Override
            public void onConfirmed(View view) {
                // With no second text the first confirmation toggles at once; otherwise a second
                // dialog titled confirmText toggles through ChoosePreferenceCallback.
                if (TextUtils.isEmpty(confirmText)) {
                    SwitchChoosePreference.super.onClick();
                } else {
                    dialog.dismiss();
                    showPromptDialog();
                }
            }

            @Override
            public void onCancelled() {
                ChooseListenerUtil.attachListener(this);
            }
        });
        dialog.setNegativeListener(v -> {
        });
        dialog.show(((Activity) getContext()).getFragmentManager());
    }

    @Override
    protected void onClick() {
        if (needsConfirm()) {
            showChooseDialog();
        } else {
            super.onClick();
        }
    }

    /**
     * Public so ChoosePreferenceCallback can trigger the toggle after the second dialog.
     */
    public void onConfirmed(View v) {
        performDefaultClick(v);
    }

}
