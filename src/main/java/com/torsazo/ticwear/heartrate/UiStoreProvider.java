/*
 * Opens the preferences store named "ui" through Prefs for the given context.
 */
package com.torsazo.ticwear.heartrate;

import android.content.Context;

import app.util.Prefs;

public final class UiStoreProvider {
   public static Prefs getUiStore(Context context) {
      return Prefs.open(context, "ui");
   }
}
