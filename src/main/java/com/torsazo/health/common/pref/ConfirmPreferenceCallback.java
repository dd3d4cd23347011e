/*
 * Links a confirm dialog to a SwitchConfirmPreference: onConfirmed forwards the clicked view to
 * the preference, and onCancelled passes this callback to ConfirmListenerUtil.attachListener.
 */
package com.torsazo.health.common.pref;

import android.view.View;

public final class ConfirmPreferenceCallback implements ConfirmDialog.ConfirmDialogListener {

    public final SwitchConfirmPreference preference;

    public ConfirmPreferenceCallback(SwitchConfirmPreference preference) {
        this.preference = preference;
    }

    @Override
    public final void onConfirmed(View view) {
        preference.onConfirmed(view);
    }

    @Override
    public void onCancelled() {
        ConfirmListenerUtil.attachListener(this);
    }
}
