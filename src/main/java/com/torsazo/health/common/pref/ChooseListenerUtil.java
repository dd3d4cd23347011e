/*
 * Holds one static hook that accepts a choose-dialog listener and returns.
 */
package com.torsazo.health.common.pref;

public final class ChooseListenerUtil {

    public static void attachListener(ChooseDialog.ChooseDialogListener listener) {
        // Intentionally does nothing.
    }
}
