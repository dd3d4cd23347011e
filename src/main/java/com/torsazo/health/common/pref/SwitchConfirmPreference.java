package com.torsazo.health.common.pref;

import android.app.Activity;
import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;

/**
 * A preference for Switch option. Mainly used to provide confirmation prompt when toggling a
 * switch.
 */
public class SwitchConfirmPreference extends SwitchPreference {

    protected String message;

    protected boolean confirmWhenOff = false;
    /**
     * By default only a change made while checked, that is turning off, asks first.
     */
    protected boolean confirmWhenOn = true;

    public SwitchConfirmPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view is unused. Calls the plain SwitchPreference toggle so confirming does not re-enter
     * the overridden onClick and prompt again.
     */
    private void performDefaultClick(View view) {
        super.onClick();
    }

    public void setMessage(String message) {
        this.message = message;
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
        return (isChecked() && confirmWhenOn) || (!isChecked() && confirmWhenOff);
    }

    /**
     * The dialog gets no negative listener, so only its confirm button shows. The context must be
     * an Activity.
     */
    protected void showConfirmDialog() {
        new ConfirmDialog()
                .setTitle(message)
                .setCallback(new ConfirmPreferenceCallback(this))
                .show(((Activity) getContext()).getFragmentManager());
    }

    @Override
    protected void onClick() {
        if (needsConfirm()) {
            showConfirmDialog();
        } else {
            super.onClick();
        }
    }

    /**
     * Public so ConfirmPreferenceCallback can perform the toggle once the user confirms.
     */
    public void onConfirmed(View v) {
        performDefaultClick(v);
    }

}
