/*
 * Holds one static hook that takes a confirm-dialog listener and returns.
 */
package com.torsazo.health.common.pref;

public final class ConfirmListenerUtil {

    public static void attachListener(ConfirmDialog.ConfirmDialogListener listener) {
        // Intentionally does nothing.
    }
}
