/*
 * Links a choose dialog to a SwitchChoosePreference: a confirmation is forwarded to the
 * preference, and a cancellation hands this callback to ChooseListenerUtil.attachListener.
 */
package com.torsazo.health.common.pref;

import android.view.View;

public final class ChoosePreferenceCallback implements ChooseDialog.ChooseDialogListener {

    public final SwitchChoosePreference preference;

    public ChoosePreferenceCallback(SwitchChoosePreference preference) {
        this.preference = preference;
    }

    @Override
    public final void onConfirmed(View view) {
        preference.onConfirmed(view);
    }

    @Override
    public void onCancelled() {
        ChooseListenerUtil.attachListener(this);
    }
}
